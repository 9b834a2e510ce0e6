/*
 * Sends chat messages to one HTTPS endpoint and checks that the endpoint can be reached, over TLS
 * pinned to a single server certificate. The constructor builds the pinned socket factory once
 * from the configured fingerprint. connection() then applies that factory, the bearer password and
 * the timeouts to every request. send() builds a chat-completion JSON payload, POSTs it, and takes
 * the reply text and session id from the response. Each request is stored in active while it runs,
 * so cancel() can disconnect it from another thread.
 */
package cn.welmezo.hermes

import android.util.Base64
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

class HermesApiClient(private val config: ServerConfiguration) {
    /**
     * This is built during construction, so a fingerprint that does not normalize makes the
     * constructor throw IllegalArgumentException.
     */
    private val sslFactory = pinnedSslFactory(config.fingerprint)
    /**
     * It is volatile so that cancel() on another thread sees the connection a running request
     * stored. Both request paths clear it in finally.
     */
    @Volatile private var active: HttpsURLConnection? = null

    fun cancel() { active?.disconnect(); active = null }
    /**
     * Any HTTP status counts as reachable, including error codes such as 401 or 500. Only a thrown
     * error gives false, such as a failed connect, a rejected pin or a timeout. Both timeouts are
     * 8000 ms.
     */
    fun checkConnection(): Boolean = try { useConnection(connection(config.endpoint, "HEAD", 8000, 8000)) { it.responseCode }; true } catch (_: Throwable) { false }

    fun send(messages: List<HermesMessage>, attachment: HermesAttachment?, sessionId: String?): HermesReply {
        val payload = JSONObject().put("model", "hermes-agent").put("stream", false)
        val array = JSONArray()
        // Only the most recent 30 messages are sent; an image attachment goes with the last one.
        val window = messages.takeLast(30)
        // For example, with 45 messages only the last 30 are sent, the 16th through the 45th.
        window.forEachIndexed { index, message ->
            val item = JSONObject().put("role", message.role.name.lowercase())
            // A non-image attachment is never sent, either here or in the headers below.
            if (index == window.lastIndex && attachment != null && attachment.kind == AttachmentKind.IMAGE) {
                val parts = JSONArray()
                    .put(JSONObject().put("type", "text").put("text", message.transportContent))
                    .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put(
                        "url",
                        "data:${attachment.mimeType};base64," + Base64.encodeToString(attachment.data, Base64.NO_WRAP)
                    )))
                item.put("content", parts)
            } else item.put("content", message.transportContent)
            array.put(item)
        }
        payload.put("messages", array)
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        // The connect timeout is 600,000 ms (10 minutes) and the read timeout is 620,000 ms. The
        // reply is requested with stream set to false, so it arrives only when complete.
        val conn = connection(config.endpoint, "POST", 600_000, 620_000)
        active = conn
        try {
            conn.setRequestProperty("Content-Type", "application/json")
            // The body is encoded once, so this header gives the exact UTF-8 byte length that is
            // written below.
            conn.setRequestProperty("X-Hermes-Request-Body-Bytes", body.size.toString())
            conn.setRequestProperty("User-Agent", "Hermes-Android/1.0 (1)")
            if (!sessionId.isNullOrBlank()) conn.setRequestProperty("X-Hermes-Session-Id", sessionId)
            if (attachment != null && attachment.kind == AttachmentKind.IMAGE) {
                conn.setRequestProperty("X-Hermes-Inline-Image-Bytes", attachment.data.size.toString())
                // The size and digest cover the raw image bytes, not the base64 text placed in the
                // body.
                conn.setRequestProperty("X-Hermes-Inline-Image-SHA256", sha256(attachment.data))
            }
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream so their body can supply the error
            // text.
            val streamText = readAll(if (code in 200..299) conn.inputStream else conn.errorStream)
            if (code !in 200..299) {
                // The message used is the first of these that applies: a non-blank error.message
                // from a JSON body, then the raw body, then a generic text naming the status code.
                throw IllegalStateException(runCatching { JSONObject(streamText).optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } }.getOrNull() ?: streamText.ifBlank { "Hermes returned HTTP $code." })
            }
            val json = JSONObject(streamText)
            // The text comes from choices[0].message.content, trimmed. A missing level at any
            // point yields an empty string, which the next line rejects.
            val text = json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")?.trim().orEmpty()
            if (text.isEmpty()) throw IllegalStateException("Hermes returned an empty response.")
            // The session id is null when the response lacks this header.
            return HermesReply(text, conn.getHeaderField("X-Hermes-Session-Id"))
        } finally { active = null; conn.disconnect() }
    }

    /**
     * Every request gets the pinned factory, the default hostname check on top of the pin, and the
     * password as a bearer token. A non-HTTPS URL fails the cast with ClassCastException.
     */
    private fun connection(url: URL, method: String, connectTimeout: Int, readTimeout: Int): HttpsURLConnection =
        (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = method; this.connectTimeout = connectTimeout; this.readTimeout = readTimeout
            sslSocketFactory = sslFactory
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            setRequestProperty("Authorization", "Bearer ${config.password}")
            useCaches = false
        }

    private fun pinnedSslFactory(fingerprint: String?): SSLSocketFactory {
        val expected = ServerConfiguration.normalizeFingerprint(fingerprint)
            ?: throw IllegalArgumentException("Invalid certificate fingerprint.")
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            // Accepts only a valid server leaf certificate whose SHA-256 matches the pinned fingerprint.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val certificate = chain.firstOrNull()
                    ?: throw CertificateException("Server supplied no TLS certificate.")
                certificate.checkValidity()
                // getBasicConstraints returns -1 for a certificate that is not a CA. So any CA
                // certificate is refused, even when its digest matches.
                if (certificate.basicConstraints != -1) {
                    throw CertificateException("Pinned certificate must be a server leaf certificate, not a CA certificate.")
                }
                // A certificate with no extended key usage passes. One that lists usages must
                // include this OID.
                val usage = certificate.extendedKeyUsage
                if (usage != null && !usage.contains("1.3.6.1.5.5.7.3.1")) {
                    throw CertificateException("Pinned certificate is not valid for TLS server authentication.")
                }
                val actual = sha256(certificate.encoded)
                // The digest string is compared with the normalized pin as UTF-8 bytes, so both
                // must use the same text form.
                if (!MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))) {
                    throw CertificateException(
                        "Certificate pin mismatch. Expected ${ServerConfiguration.formatFingerprint(expected)}; " +
                            "received ${ServerConfiguration.formatFingerprint(actual)}."
                    )
                }
            }
        }
        return SSLContext.getInstance("TLS").apply {
            // No key managers are given, so no client certificate is offered. This trust manager
            // alone decides which servers are accepted.
            init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        }.socketFactory
    }

    /**
     * Only checkConnection uses this. It disconnects and clears active whether the block returns
     * or throws.
     */
    private fun <T> useConnection(conn: HttpsURLConnection, block: (HttpsURLConnection) -> T): T {
        active = conn
        try { return block(conn) } finally { active = null; conn.disconnect() }
    }
}
