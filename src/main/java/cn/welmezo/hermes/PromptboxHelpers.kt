/*
 * Sends attachments, audio and text to a remote helper service by HTTP POST, and returns extracted
 * text, a transcript or audio bytes. Each public call builds its own request body and routes it
 * through postBytes. postBytes opens one connection per call, throws on a non-2xx status and
 * always disconnects afterwards.
 */
package cn.welmezo.hermes

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object PromptboxHelpers {
    // The helper service's base address; runs and tests may point it at another host.
    var baseUrl = "https://assistant-helper.example"

    fun webRead(attachment: HermesAttachment): String {
        // Dashes are removed from a random UUID to form a boundary that file bytes are unlikely to
        // contain.
        val boundary = "HermesBoundary${UUID.randomUUID().toString().replace("-", "")}"
        // Carriage returns, newlines and quotes would break the quoted filename header, so each
        // becomes an underscore.
        val safeName = attachment.name.replace(Regex("[\\r\\n\"]"), "_")
        val body = ByteArrayOutputStream().apply {
            fun write(text: String) { write(text.toByteArray(Charsets.UTF_8)) }
            // The first part caps the returned text at 30000 characters; the final boundary ends
            // with two dashes.
            write("--$boundary\r\nContent-Disposition: form-data; name=\"max_chars\"\r\n\r\n30000\r\n")
            write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\nContent-Type: ${attachment.mimeType}\r\n\r\n")
            write(attachment.data)
            write("\r\n--$boundary--\r\n")
        }.toByteArray()
        val response = post(URL("$baseUrl/api/web_read.php"), body, "multipart/form-data; boundary=$boundary", 120000, 150000)
        val json = JSONObject(response)
        // A reply without ok true throws the server's error string, or a generic message; non-JSON
        // replies throw JSONException.
        if (!json.optBoolean("ok")) throw IllegalStateException(json.optString("error", "File conversion failed."))
        return json.optString("text").trim().ifBlank { throw IllegalStateException("No readable text was found in ${attachment.name}.") }
    }

    fun transcribe(audio: ByteArray, mime: String, durationMs: Int): String {
        val body = JSONObject()
            .put("audio", Base64.encodeToString(audio, Base64.NO_WRAP))
            .put("audio_mime_type", mime)
            .put("duration_ms", durationMs)
            .put("prompt", "Transcribe the spoken words in this audio accurately. Return only the transcript text. Do not add commentary, timestamps, labels, or markdown. If there is no intelligible speech, return null.")
            .toString().toByteArray(Charsets.UTF_8)
        // The transcript comes back as plain text, not JSON.
        val transcript = post(URL("$baseUrl/api/transcribe.php"), body, "application/json", 120000, 150000).trim()
        // An empty reply or the literal null in any case becomes a No speech detected exception.
        if (transcript.isBlank() || transcript.equals("null", ignoreCase = true)) throw IllegalStateException("No speech detected.")
        return transcript
    }

    fun tts(text: String): ByteArray {
        // Longer text is cut silently: a 2500-character string sends only its first 1900
        // characters.
        val body = JSONObject().put("text", text.take(1900)).put("voice", "Ashley").put("format", "mp3").toString().toByteArray(Charsets.UTF_8)
        return postBytes(URL("$baseUrl/api/tts_inworld.php"), body, "application/json", 120000, 150000)
    }

    private fun post(url: URL, body: ByteArray, contentType: String, connectTimeout: Int, readTimeout: Int): String =
        postBytes(url, body, contentType, connectTimeout, readTimeout).toString(Charsets.UTF_8)

    private fun postBytes(url: URL, body: ByteArray, contentType: String, connectTimeout: Int, readTimeout: Int): ByteArray {
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                // Only web_read asks for JSON; the other endpoints accept any type, since they
                // return text or audio.
                setRequestProperty("Accept", if (url.path.contains("web_read")) "application/json" else "*/*")
            }
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // On failure the body comes from errorStream, which may be null; readAllBytes then
            // gives an empty array and the generic HTTP message.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = readAllBytes(stream)
            if (status !in 200..299) {
                val message = bytes.toString(Charsets.UTF_8)
                throw IllegalStateException(message.ifBlank { "Helper returned HTTP $status." })
            }
            bytes
        } finally { connection.disconnect() }
    }
}
