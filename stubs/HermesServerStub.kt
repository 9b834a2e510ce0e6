// Stand-in for the Hermes server, which can't be had here: HTTPS on localhost with its own leaf certificate.
// It answers HEAD on the endpoint and replies to a chat POST with a text computed from the request.
package cn.welmezo.hermes

import java.io.Closeable
import java.net.URL
import java.util.Base64
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class HermesServerStub(
    private val password: String,
    certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build(),
    private val bodyLimit: Long = 20_000_000,
) : Closeable {
    val server = MockWebServer()
    val fingerprint: String = certificate.certificate.encoded.toByteString().sha256().hex()
    val endpoint: URL

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
        server.start()
        endpoint = URL("https://localhost:${server.port}/v1/chat/completions")
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.url.encodedPath != endpoint.path) return MockResponse(404)
        if (request.method == "HEAD") return MockResponse()
        if (request.headers["Authorization"] != "Bearer $password") {
            return MockResponse(401, body = JSONObject().put("error", JSONObject().put("message", "Invalid password.")).toString())
        }
        if (request.bodySize > bodyLimit) return MockResponse(413, body = "Request body of ${request.bodySize} bytes is over the limit of $bodyLimit.")
        val messages = JSONObject(request.body!!.utf8()).getJSONArray("messages")
        val content = messages.getJSONObject(messages.length() - 1).get("content")
        val text = if (content !is JSONArray) content.toString() else (0 until content.length()).joinToString(" ") {
            val part = content.getJSONObject(it)
            if (part.getString("type") == "text") part.getString("text") else {
                val url = part.getJSONObject("image_url").getString("url")
                "[${url.substringAfter("data:").substringBefore(";")}, ${Base64.getDecoder().decode(url.substringAfter(",")).size} bytes]"
            }
        }
        val reply = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", text))))
        val session = request.headers["X-Hermes-Session-Id"] ?: UUID.randomUUID().toString()
        return MockResponse(200, headersOf("Content-Type", "application/json", "X-Hermes-Session-Id", session), reply.toString())
    }

    override fun close() = server.close()
}
