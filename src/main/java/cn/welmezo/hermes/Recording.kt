/*
 * Audio bytes with a millisecond duration; the MIME type defaults to audio/mp4.
 */
package cn.welmezo.hermes

data class Recording(val data: ByteArray, val durationMs: Int, val mimeType: String = "audio/mp4")
