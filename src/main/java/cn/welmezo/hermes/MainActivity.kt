/*
 * Runs a single-screen chat client for a Hermes server, with the whole UI built in code. Prompts,
 * any held image and any hidden file text go out through HermesApiClient on a worker thread. File
 * reading, transcription and speech go through PromptboxHelpers. Every result comes back through
 * runOnUiThread, so the shared state (messages, sessionId, pendingImage, hiddenContext, client) is
 * only changed on the main thread. Settings, history and session id live in the "hermes"
 * SharedPreferences; onCreate reads them, and save writes them after each render and on pause.
 */
package cn.welmezo.hermes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private val messages = mutableListOf<HermesMessage>()
    /**
     * Session id from the latest reply, sent with the next request; it is null until a reply
     * arrives and is restored from preferences.
     */
    private var sessionId: String? = null
    /**
     * Image picked since the last send; the next sendPrompt takes and clears it, and a second pick
     * replaces it.
     */
    private var pendingImage: HermesAttachment? = null
    private var hiddenContext: String? = null
    /**
     * Non-null only while a send is in flight, which is how sendPrompt tells Send from Stop.
     */
    private var client: HermesApiClient? = null
    private var recordingStart = 0L
    internal var recorder: MediaRecorder? = null
    internal var player: MediaPlayer? = null
    internal lateinit var endpoint: EditText
    internal lateinit var password: EditText
    internal lateinit var fingerprint: EditText
    internal lateinit var status: TextView
    internal lateinit var conversation: TextView
    internal lateinit var prompt: EditText
    internal lateinit var check: Button
    internal lateinit var attach: Button
    internal lateinit var mic: Button
    internal lateinit var speak: Button
    internal lateinit var send: Button

    /**
     * The widgets are created before render runs, because render calls save, which reads endpoint,
     * password and fingerprint; calling it earlier would hit uninitialised lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("hermes", MODE_PRIVATE)
        endpoint = field("Endpoint URL", prefs.getString("endpoint", ""))
        password = field("Password", prefs.getString("password", "")).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        fingerprint = field("Certificate SHA-256 fingerprint", prefs.getString("fingerprint", ""))
        prompt = field("Message", "")
        status = TextView(this)
        conversation = TextView(this)
        check = button("Check") { checkServer() }
        attach = button("Attach") { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE) }
        mic = button("Mic") { record() }
        speak = button("Speak") { speakLastReply() }
        send = button("Send") { sendPrompt() }
        messages += messagesFromJson(prefs.getString("messages", null))
        sessionId = prefs.getString("session", null)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(endpoint, password, fingerprint, check, status).forEach(::addView)
            // Height 0 with weight 1 gives the scrolling conversation all the leftover space,
            // keeping the prompt and button row at the bottom.
            addView(ScrollView(context).apply { addView(conversation) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(prompt)
            addView(LinearLayout(context).apply { listOf(attach, mic, speak, send).forEach(::addView) })
        })
        render()
    }

    override fun onPause() { super.onPause(); save() }

    private fun field(hint: String, value: String?) = EditText(this).apply { this.hint = hint; setText(value) }
    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }
    private fun show(error: Throwable) { status.text = error.message ?: error.toString() }

    /**
     * runCatching catches any Throwable on the worker thread. On the main thread, success goes to
     * done and failure to show, so errors end up as the status text.
     */
    private fun <T> inBackground(work: () -> T, done: (T) -> Unit) {
        thread { val result = runCatching(work); runOnUiThread { result.fold(done, ::show) } }
    }

    /**
     * Can throw while parsing the trimmed endpoint (a missing scheme gives "no protocol: ...") or
     * while building the client; the password and fingerprint are passed as typed.
     */
    private fun newClient() = HermesApiClient(ServerConfiguration(URL(endpoint.text.toString().trim()), password.text.toString(), fingerprint.text.toString()))

    private fun checkServer() {
        val api = try { newClient() } catch (e: Exception) { return show(e) }
        status.text = "Checking…"
        inBackground({ api.checkConnection() }) { status.text = if (it) "Reachable" else "Unreachable" }
    }

    private fun sendPrompt() {
        // While a reply is awaited, the same button means Stop: this click only cancels, and the
        // worker thread below then resets the button and shows the outcome.
        client?.let { it.cancel(); return }
        val text = prompt.text.toString().trim()
        if (text.isEmpty()) return
        val api = try { newClient() } catch (e: Exception) { return show(e) }
        messages += HermesMessage(role = Role.USER, content = text, hiddenContext = hiddenContext)
        // This is a snapshot, so the worker never reads the list that the main thread keeps
        // changing.
        val history = messages.toList()
        val image = pendingImage
        val session = sessionId
        // The image and file text are used up even if the request fails; setting client marks the
        // send as in flight.
        hiddenContext = null; pendingImage = null; client = api
        send.text = "Stop"; status.text = ""
        prompt.setText("")
        render()
        thread {
            val result = runCatching { api.send(history, image, session) }
            runOnUiThread {
                client = null; send.text = "Send"
                result.fold({ messages += HermesMessage(role = Role.ASSISTANT, content = it.text); sessionId = it.sessionId; render() }, ::show)
            }
        }
    }

    /**
     * Handles only a successful PICK_FILE result that carries a URI. The MIME type comes from the
     * resolver, else from the intent, else it is application/octet-stream. For example,
     * "image/png" becomes an IMAGE held for the next message, while "text/plain" is read by
     * PromptboxHelpers.webRead in a second background step and kept as hidden context. The bytes
     * are read off the main thread, and the attachment is named by the URI's last path segment, or
     * "file".
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || uri == null) return
        val mimeType = contentResolver.getType(uri) ?: data.type ?: "application/octet-stream"
        val kind = if (mimeType.startsWith("image/")) AttachmentKind.IMAGE else AttachmentKind.FILE
        inBackground({ HermesAttachment(uri.lastPathSegment ?: "file", mimeType, kind, readAllBytes(contentResolver.openInputStream(uri))) }) { attachment ->
            if (kind == AttachmentKind.IMAGE) { pendingImage = attachment; status.text = "Attached ${attachment.name}" }
            else inBackground({ PromptboxHelpers.webRead(attachment) }) { hiddenContext = it; status.text = "Read ${attachment.name}" }
        }
    }

    /**
     * Each click toggles recording. With permission, the first click records into prompt.m4a in
     * the cache, and the next click stops it and has it transcribed into the prompt box. Without
     * RECORD_AUDIO the click only asks for permission, so the user must press again.
     */
    private fun record() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        val file = File(cacheDir, "prompt.m4a")
        val active = recorder
        if (active == null) {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.path)
                prepare(); start()
            }
            recordingStart = SystemClock.elapsedRealtime()
            mic.text = "Done"
            return
        }
        // The recorder is stopped and released before the file is read; clearing recorder makes
        // the next click start a fresh recording over the same file.
        active.stop(); active.release()
        recorder = null; mic.text = "Mic"
        inBackground({
            val recording = Recording(file.readBytes(), (SystemClock.elapsedRealtime() - recordingStart).toInt())
            PromptboxHelpers.transcribe(recording.data, recording.mimeType, recording.durationMs)
        }) { prompt.setText(it) }
    }

    private fun speakLastReply() {
        val reply = messages.lastOrNull { it.role == Role.ASSISTANT } ?: return
        inBackground({ File(cacheDir, "reply.mp3").apply { writeBytes(PromptboxHelpers.tts(reply.content)) } }) { file ->
            player?.release()
            // The previous player was just released, so at most one reply plays at a time.
            player = MediaPlayer().apply { setDataSource(file.path); prepare(); start() }
        }
    }

    private fun render() {
        // Each message shows as "role: content" with a blank line between, e.g. "user:
        // Hello\n\nassistant: Hello"; hidden context is never shown.
        conversation.text = if (messages.isEmpty()) EMPTY_CONVERSATION_TEXT else messages.joinToString("\n\n") { "${it.role.name.lowercase()}: ${it.content}" }
        save()
    }

    private fun save() {
        getSharedPreferences("hermes", MODE_PRIVATE).edit()
            .putString("endpoint", endpoint.text.toString()).putString("password", password.text.toString())
            .putString("fingerprint", fingerprint.text.toString()).putString("messages", messagesToJson(messages))
            .putString("session", sessionId).apply()
    }

    private companion object { const val PICK_FILE = 1 }
}
