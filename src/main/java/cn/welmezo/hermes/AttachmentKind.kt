/*
 * Sorts a picked attachment: images go with a message, other files are read as text.
 */
package cn.welmezo.hermes

enum class AttachmentKind { IMAGE, FILE }
