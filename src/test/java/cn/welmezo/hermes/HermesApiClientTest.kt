package cn.welmezo.hermes

import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HermesApiClientTest {
    private val servers = mutableListOf<HermesServerStub>()

    private fun server(certificate: HeldCertificate? = null, bodyLimit: Long = 20_000_000) =
        (certificate?.let { HermesServerStub("secret", it, bodyLimit) } ?: HermesServerStub("secret", bodyLimit = bodyLimit)).also { servers += it }

    private fun failure(block: () -> Unit): String = runCatching(block).exceptionOrNull()!!.let { generateSequence(it) { e -> e.cause }.joinToString(" | ") { e -> e.message.toString() } }

    private val hello = listOf(HermesMessage(role = Role.USER, content = "Hi"))

    @After fun close() = servers.forEach { it.close() }

    @Test fun onlyTheRightPinnedLeafCertificateIsTrusted() {
        val stub = server()
        assertTrue(HermesApiClient(ServerConfiguration(stub.endpoint, "secret", stub.fingerprint)).checkConnection())
        val wrongPin = HermesApiClient(ServerConfiguration(stub.endpoint, "secret", sha256(byteArrayOf(1))))
        assertFalse(wrongPin.checkConnection())
        assertTrue(failure { wrongPin.send(hello, null, null) }.contains("Certificate pin mismatch. Expected ${ServerConfiguration.formatFingerprint(sha256(byteArrayOf(1)))}"))
        val ca = server(HeldCertificate.Builder().certificateAuthority(0).addSubjectAlternativeName("localhost").build())
        assertTrue(failure { HermesApiClient(ServerConfiguration(ca.endpoint, "secret", ca.fingerprint)).send(hello, null, null) }.contains("not a CA certificate"))
        assertEquals("Invalid certificate fingerprint.", failure { HermesApiClient(ServerConfiguration(stub.endpoint, "secret", "12:34")) })
    }

    @Test fun sendShowsEachKindOfServerError() {
        val stub = server(bodyLimit = 2000)
        fun send(password: String = "secret", endpoint: java.net.URL = stub.endpoint, messages: List<HermesMessage> = hello) =
            failure { HermesApiClient(ServerConfiguration(endpoint, password, stub.fingerprint)).send(messages, null, null) }
        assertEquals("Invalid password.", send(password = "wrong"))
        assertTrue(send(messages = listOf(HermesMessage(role = Role.USER, content = "x".repeat(3000)))).startsWith("Request body of "))
        assertEquals("Hermes returned HTTP 404.", send(endpoint = java.net.URL(stub.endpoint, "/elsewhere")))
        assertEquals("Hermes returned an empty response.", send(messages = listOf(HermesMessage(role = Role.USER, content = " "))))
    }

    @Test fun aWindowOfThirtyMessagesCarriesTheImageOnTheLastOne() {
        val stub = server()
        val messages = List(32) { HermesMessage(role = if (it % 2 == 0) Role.USER else Role.ASSISTANT, content = "m$it", hiddenContext = "ctx".takeIf { _ -> it == 31 }) }
        val image = HermesAttachment("dot.png", "image/png", AttachmentKind.IMAGE, ByteArray(70) { it.toByte() })
        val reply = HermesApiClient(ServerConfiguration(stub.endpoint, "secret", stub.fingerprint)).send(messages, image, "s-1")
        assertEquals(HermesReply("m31\nctx [image/png, 70 bytes]", "s-1"), reply)
        val request = stub.server.takeRequest()
        val sent = JSONObject(request.body!!.utf8()).getJSONArray("messages")
        assertEquals(30, sent.length())
        assertEquals("m2", sent.getJSONObject(0).getString("content"))
        assertEquals("assistant", sent.getJSONObject(1).getString("role"))
        assertEquals(1, (0 until 30).count { sent.getJSONObject(it).get("content") is JSONArray })
        assertTrue(sent.getJSONObject(29).get("content") is JSONArray)
        assertEquals("70", request.headers["X-Hermes-Inline-Image-Bytes"])
        assertEquals(sha256(image.data), request.headers["X-Hermes-Inline-Image-SHA256"])
        assertEquals(request.bodySize.toString(), request.headers["X-Hermes-Request-Body-Bytes"])
    }
}
