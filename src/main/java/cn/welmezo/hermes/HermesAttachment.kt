/*
 * Holds the raw bytes of one attachment, with its name, MIME type and kind.
 */
package cn.welmezo.hermes

data class HermesAttachment(val name: String, val mimeType: String, val kind: AttachmentKind, val data: ByteArray)
