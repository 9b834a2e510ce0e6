/*
 * Plain JUnit checks that normalizeFingerprint accepts a digest in either case, with colons and
 * spaces, and rejects anything else.
 */
package cn.welmezo.hermes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerConfigurationTest {
    @Test fun fingerprintIsAcceptedInItsTypedFormsAndGarbageIsRefused() {
        val digest = sha256("leaf".toByteArray())
        val typed = ServerConfiguration.formatFingerprint(digest.lowercase()).replace(":", ": ")
        assertEquals(digest, ServerConfiguration.normalizeFingerprint(digest))
        assertEquals(digest, ServerConfiguration.normalizeFingerprint(" $typed\n"))
        assertEquals(digest.chunked(2).joinToString(":"), ServerConfiguration.formatFingerprint(digest))
        // Rejected in turn: null, blank, 62 and 66 hex digits, and a non-hex first character.
        listOf(null, " ", digest.drop(2), digest + "AB", digest.replaceRange(0, 1, "G")).forEach {
            assertNull(it, ServerConfiguration.normalizeFingerprint(it))
        }
    }
}
