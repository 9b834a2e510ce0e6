package cn.welmezo.hermes

import java.net.URL

data class ServerConfiguration(val endpoint: URL, val password: String, val fingerprint: String?) {
    companion object {
        // Colons and white space are dropped; the rest must be 64 hex digits, given back in uppercase like sha256().
        fun normalizeFingerprint(value: String?): String? =
            value?.replace(Regex("[:\\s]"), "")?.uppercase()?.takeIf { it.matches(Regex("[0-9A-F]{64}")) }

        fun formatFingerprint(value: String): String = value.chunked(2).joinToString(":")
    }
}
