package cn.welmezo.hermes

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

// Uppercase hex digest.
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

/**
 * Decodes as UTF-8. A null stream gives an empty string, and the stream is always closed.
 */
fun readAll(input: InputStream?): String = readAllBytes(input).toString(Charsets.UTF_8)

// Reads and closes the stream; a missing stream yields an empty array.
fun readAllBytes(input: InputStream?): ByteArray = input?.use { stream -> ByteArrayOutputStream().use { output -> stream.copyTo(output); output.toByteArray() } } ?: ByteArray(0)
