/*
 * Checks PromptboxHelpers against HelperServiceStub: failures reported by the helper arrive as
 * exception messages, and tts cuts long text.
 */
package cn.welmezo.hermes

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromptboxHelpersTest {
    private val helper = HelperServiceStub().also { PromptboxHelpers.baseUrl = it.baseUrl }

    @After fun close() = helper.close()

    /**
     * Assumes block throws; otherwise !! fails the test.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!.message

    @Test fun helperErrorsAreThrown() {
        assertEquals("Cannot read text from application/zip.", failure { PromptboxHelpers.webRead(HermesAttachment("a.zip", "application/zip", AttachmentKind.FILE, byteArrayOf(80, 75))) })
        assertEquals("No readable text was found in a.txt.", failure { PromptboxHelpers.webRead(HermesAttachment("a.txt", "text/plain", AttachmentKind.FILE, " \n".toByteArray())) })
        assertEquals("No speech detected.", failure { PromptboxHelpers.transcribe(" ".toByteArray(), "audio/mp4", 500) })
    }

    /**
     * 1901 characters go in and only the first 1900 are expected out. The server's WAV has one
     * sample per byte it receives, so the audio size follows the length that was sent.
     */
    @Test fun ttsSendsOnlyTheFirst1900Characters() {
        val audio = PromptboxHelpers.tts("a".repeat(1899) + "bc")
        assertEquals("a".repeat(1899) + "b", JSONObject(helper.server.takeRequest().body!!.utf8()).getString("text"))
        assertEquals(44 + 1900, audio.size)
    }
}
