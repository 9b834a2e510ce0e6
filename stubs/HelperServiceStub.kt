// Stand-in for the helper service, which can't be had here: plain HTTP on localhost. web_read gives a text file's
// text; with no speech recogniser or synthesiser here, transcribe reads the audio bytes as UTF-8 text and tts makes
// 8-bit WAV audio whose samples are the text's bytes.
package cn.welmezo.hermes

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.Base64
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

class HelperServiceStub : Closeable {
    val server = MockWebServer()
    val baseUrl: String

    init {
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        server.start()
        baseUrl = "http://localhost:${server.port}"
    }

    private fun answer(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
        "/api/web_read.php" -> {
            val reader = MultipartReader(request.body!!.toResponseBody(request.headers["Content-Type"]!!.toMediaType()))
            val file = generateSequence { reader.nextPart() }.first { it.headers["Content-Disposition"]!!.contains("name=\"file\"") }
            val type = file.headers["Content-Type"].orEmpty()
            val result = if (type.startsWith("text/")) JSONObject().put("ok", true).put("text", file.body.readUtf8())
            else JSONObject().put("ok", false).put("error", "Cannot read text from $type.")
            MockResponse(body = result.toString())
        }
        "/api/transcribe.php" -> {
            val audio = Base64.getDecoder().decode(JSONObject(request.body!!.utf8()).getString("audio")).toString(Charsets.UTF_8)
            MockResponse(body = audio.ifBlank { "null" })
        }
        "/api/tts_inworld.php" -> {
            val samples = JSONObject(request.body!!.utf8()).getString("text").toByteArray(Charsets.UTF_8)
            val wav = ByteArrayOutputStream()
            AudioSystem.write(AudioInputStream(samples.inputStream(), AudioFormat(8000f, 8, 1, true, false), samples.size.toLong()), AudioFileFormat.Type.WAVE, wav)
            MockResponse.Builder().addHeader("Content-Type", "audio/wav").body(Buffer().write(wav.toByteArray())).build()
        }
        else -> MockResponse(404)
    }

    override fun close() = server.close()
}
