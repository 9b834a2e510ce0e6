/*
 * Drives MainActivity under Robolectric by setting its widgets and clicking its buttons, with
 * HermesServerStub and HelperServiceStub on localhost. The activity works on plain threads, so
 * until runs the main looper again and again to apply results posted with runOnUiThread. Each test
 * gets fresh servers and a fresh activity, and both servers are closed afterwards.
 */
package cn.welmezo.hermes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val hermes = HermesServerStub("secret")
    /**
     * This is set before the next field builds the activity, so every helper call goes to this
     * server.
     */
    private val helper = HelperServiceStub().also { PromptboxHelpers.baseUrl = it.baseUrl }
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    @After fun close() { hermes.close(); helper.close() }

    /**
     * Up to 500 rounds with 20 ms sleeps, about ten seconds; on timeout the status text shows what
     * went wrong.
     */
    private fun until(done: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        fail("Timed out; status: ${activity.status.text}")
    }

    private fun configure(fingerprint: String = hermes.fingerprint) {
        activity.endpoint.setText(hermes.endpoint.toString()); activity.password.setText("secret"); activity.fingerprint.setText(fingerprint)
    }

    /**
     * The button's label returns to "Send" once the reply or an error has been handled.
     */
    private fun say(text: String) { activity.prompt.setText(text); activity.send.performClick(); until { activity.send.text == "Send" } }

    /**
     * The URI's last segment becomes the attachment name. The result intent carries the MIME type
     * and is fed back as if the picker had returned it.
     */
    private fun pick(name: String, mimeType: String, data: ByteArray) {
        val uri = Uri.parse("content://files/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, data.inputStream())
        activity.attach.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setDataAndType(uri, mimeType))
    }

    /**
     * A wrong pin is expected to make checkConnection report false. A malformed fingerprint or an
     * endpoint without a scheme fails while the client is built, so the status changes without
     * waiting.
     */
    @Test fun checkShowsReachabilityOrTheError() {
        configure()
        activity.check.performClick(); until { activity.status.text == "Reachable" }
        configure(fingerprint = sha256(byteArrayOf(1)))
        activity.check.performClick(); until { activity.status.text == "Unreachable" }
        configure(fingerprint = "12:34")
        activity.check.performClick(); assertEquals("Invalid certificate fingerprint.", activity.status.text)
        activity.endpoint.setText("localhost")
        activity.check.performClick(); assertEquals("no protocol: localhost", activity.status.text)
    }

    /**
     * The server echoes the last message, and its first reply starts a session whose id goes with
     * the second request.
     */
    @Test fun chatShowsTheReplyAndSendsItsSessionNext() {
        configure()
        say("Hello")
        assertTrue(activity.conversation.text.endsWith("user: Hello\n\nassistant: Hello"))
        say("Again")
        val requests = List(2) { hermes.server.takeRequest() }
        assertNull(requests[0].headers["X-Hermes-Session-Id"])
        assertNotNull(requests[1].headers["X-Hermes-Session-Id"])
    }

    /**
     * The server describes the image as "[image/png, 3 bytes]" after the text, which shows that it
     * went with the message.
     */
    @Test fun aPickedImageGoesWithTheNextMessage() {
        configure()
        pick("dot.png", "image/png", byteArrayOf(1, 2, 3))
        until { activity.status.text == "Attached dot.png" }
        say("Look")
        assertTrue(activity.conversation.text.endsWith("assistant: Look [image/png, 3 bytes]"))
    }

    /**
     * The file's text is sent after the user's text on a new line, but it never appears in the
     * user's line.
     */
    @Test fun aPickedFilesTextGoesAsHiddenContext() {
        configure()
        pick("notes.txt", "text/plain", "The notes".toByteArray())
        until { activity.status.text == "Read notes.txt" }
        say("Sum up")
        assertTrue(activity.conversation.text.endsWith("user: Sum up\n\nassistant: Sum up\nThe notes"))
    }

    /**
     * The first click only asks for the permission. After it is granted, the next click starts
     * recording, and the text written into the output file is what gets transcribed. The third
     * click stops recording and fills the prompt.
     */
    @Test fun theMicPutsTheTranscriptInThePromptBox() {
        activity.mic.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.mic.performClick()
        File(shadowOf(activity.recorder).outputPath).writeText("open the pod bay doors")
        activity.mic.performClick()
        until { activity.prompt.text.toString() == "open the pod bay doors" }
    }

    @Test fun speakPlaysTheLastReply() {
        configure()
        say("Read me aloud")
        // ShadowMediaPlayer has to know a data source before it can be prepared, so the reply file
        // is registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(activity.cacheDir, "reply.mp3").path), ShadowMediaPlayer.MediaInfo(1000, 0))
        activity.speak.performClick()
        until { activity.player != null }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).state)
        assertEquals("Read me aloud", JSONObject(helper.server.takeRequest().body!!.utf8()).getString("text"))
    }

    /**
     * The response headers are delayed 20 seconds so the request stays in flight; clicking Stop
     * must end it early with an error and no reply.
     */
    @Test fun stopCancelsTheAwaitedReply() {
        val answer = hermes.server.dispatcher
        hermes.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer.dispatch(request).newBuilder().headersDelay(20, TimeUnit.SECONDS).build()
        }
        configure()
        activity.prompt.setText("Wait")
        activity.send.performClick()
        assertEquals("Stop", activity.send.text)
        hermes.server.takeRequest()
        Thread.sleep(300) // the client has then sent the whole request and awaits the reply
        activity.send.performClick()
        until { activity.send.text == "Send" }
        assertFalse(activity.conversation.text.contains("assistant:"))
        assertTrue(activity.status.text.isNotEmpty())
    }

    @Test fun theConversationSessionAndSettingsComeBack() {
        assertEquals(EMPTY_CONVERSATION_TEXT, activity.conversation.text)
        configure()
        say("Remember this")
        // Pausing saves; the rebuilt activity must show the same endpoint and conversation and
        // reuse the session id for the next request.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(hermes.endpoint.toString(), activity.endpoint.text.toString())
        assertTrue(activity.conversation.text.endsWith("user: Remember this\n\nassistant: Remember this"))
        say("Still there?")
        val requests = List(2) { hermes.server.takeRequest() }
        assertNotNull(requests[1].headers["X-Hermes-Session-Id"])
    }
}
