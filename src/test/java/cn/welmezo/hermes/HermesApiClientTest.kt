/*
 * Tests HermesApiClient against HermesServerStub over HTTPS on localhost. It covers certificate
 * pinning, how each server error surfaces as an exception message, and which part of a long
 * history is sent along with an image.
 */
package cn.welmezo.hermes

import java.net.URL
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HermesApiClientTest {
    private val hello = listOf(HermesMessage(role = Role.USER, content = "Hi"))

    /**
     * Joins the messages of the thrown exception and of all its causes with " | ", so wrapped TLS
     * errors can be matched; if nothing is thrown, the result is an empty string.
     */
    private fun failure(block: () -> Unit) = generateSequence(runCatching(block).exceptionOrNull()) { it.cause }.joinToString(" | ") { it.message.toString() }

    /**
     * The first server is given a pin that matches nothing. The second server's certificate
     * matches its pin but is built as a certificate authority, and the send is still expected to
     * fail.
     */
    @Test fun onlyThePinnedLeafCertificateIsTrusted() {
        val wrongPin = sha256(byteArrayOf(1))
        HermesServerStub("secret").use {
            val message = failure { HermesApiClient(ServerConfiguration(it.endpoint, "secret", wrongPin)).send(hello, null, null) }
            assertTrue(message.contains("Certificate pin mismatch. Expected ${ServerConfiguration.formatFingerprint(wrongPin)}"))
        }
        HermesServerStub("secret", HeldCertificate.Builder().certificateAuthority(0).addSubjectAlternativeName("localhost").build()).use {
            assertTrue(failure { HermesApiClient(ServerConfiguration(it.endpoint, "secret", it.fingerprint)).send(hello, null, null) }.contains("not a CA certificate"))
        }
    }

    /**
     * bodyLimit 2000 makes the 3000-character message draw the server's 413, and a wrong path
     * gives 404. A blank message comes back as blank text, which the client is expected to report
     * as empty.
     */
    @Test fun sendThrowsEachKindOfServerError() = HermesServerStub("secret", bodyLimit = 2000).use { stub ->
        fun send(password: String = "secret", endpoint: URL = stub.endpoint, messages: List<HermesMessage> = hello) =
            failure { HermesApiClient(ServerConfiguration(endpoint, password, stub.fingerprint)).send(messages, null, null) }
        assertEquals("Invalid password.", send(password = "wrong"))
        assertTrue(send(messages = listOf(HermesMessage(role = Role.USER, content = "x".repeat(3000)))).startsWith("Request body of "))
        assertEquals("Hermes returned HTTP 404.", send(endpoint = URL(stub.endpoint, "/elsewhere")))
        assertEquals("Hermes returned an empty response.", send(messages = listOf(HermesMessage(role = Role.USER, content = " "))))
    }

    /**
     * Of 32 messages, only the last 30 are expected to be sent (the first one sent is m2), with
     * the image as array content on index 29 alone. The reply shows the hidden context after a
     * newline and the session id s-1 kept.
     */
    @Test fun aWindowOfThirtyMessagesCarriesTheImageOnTheLastOne() = HermesServerStub("secret").use { stub ->
        val messages = List(32) { HermesMessage(role = Role.USER, content = "m$it", hiddenContext = "ctx".takeIf { _ -> it == 31 }) }
        val image = HermesAttachment("dot.png", "image/png", AttachmentKind.IMAGE, ByteArray(70) { it.toByte() })
        val reply = HermesApiClient(ServerConfiguration(stub.endpoint, "secret", stub.fingerprint)).send(messages, image, "s-1")
        assertEquals(HermesReply("m31\nctx [image/png, 70 bytes]", "s-1"), reply)
        val request = stub.server.takeRequest()
        val sent = JSONObject(request.body!!.utf8()).getJSONArray("messages")
        assertEquals("m2", sent.getJSONObject(0).getString("content"))
        assertEquals(listOf(29), (0 until sent.length()).filter { sent.getJSONObject(it).get("content") is JSONArray })
        assertEquals("70", request.headers["X-Hermes-Inline-Image-Bytes"])
        assertEquals(sha256(image.data), request.headers["X-Hermes-Inline-Image-SHA256"])
    }
}
