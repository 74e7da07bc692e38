/*
 * Checks how a paired daemon is reached over several routes. It covers the order the routes are
 * tried in, the failure code a handshake or a whole attempt reports, and which home and away URLs
 * a daemon publishes are accepted against the paired URL.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RoutesTest {
    private val paired = "https://192.168.1.5:8443"

    @Test
    fun `routes are tried from the one that last answered`() {
        // order starts at the route that last answered, then counts up from 0 and skips it, so 4
        // routes with 2 last give 2, 0, 1, 3. A last index out of range gives the plain order.
        assertEquals(listOf(2, 0, 1, 3), Routes.order(4, 2))
        assertEquals(listOf(0, 1, 2), Routes.order(3, 7))
    }

    @Test
    fun `which failure is reported`() {
        // A rejected pin reads as PIN_OR_TLS_FAILED on route 0 but as UNREACHABLE on route 1. A
        // TLS failure where no pin was rejected gives TLS_FAILED, and nothing presented gives
        // UNREACHABLE.
        assertEquals("PIN_OR_TLS_FAILED", Routes.handshakeFailure(0, pinRejected = true, presented = true))
        assertEquals("UNREACHABLE", Routes.handshakeFailure(1, pinRejected = true, presented = true))
        assertEquals("TLS_FAILED", Routes.handshakeFailure(2, pinRejected = false, presented = true))
        assertEquals("UNREACHABLE", Routes.handshakeFailure(0, pinRejected = false, presented = false))
        // Builds the route-to-error map in argument order and returns the code reported for all
        // routes together.
        fun reported(vararg failures: Pair<Int, String>) =
            Routes.reported(failures.associate { (i, code) -> i to TransportError(code) }).code
        // These cases fix the choice. PIN_OR_TLS_FAILED beats TLS_FAILED, and TLS_FAILED beats
        // UNREACHABLE. PIN_OR_TLS_FAILED from route 1 loses to UNREACHABLE from route 0 but is
        // reported when it stands alone, and no failures give UNREACHABLE.
        assertEquals("PIN_OR_TLS_FAILED", reported(0 to "PIN_OR_TLS_FAILED", 1 to "TLS_FAILED"))
        assertEquals("TLS_FAILED", reported(0 to "UNREACHABLE", 2 to "TLS_FAILED"))
        assertEquals("UNREACHABLE", reported(1 to "PIN_OR_TLS_FAILED", 0 to "UNREACHABLE"))
        assertEquals("PIN_OR_TLS_FAILED", reported(1 to "PIN_OR_TLS_FAILED"))
        assertEquals("UNREACHABLE", reported())
    }

    @Test
    fun `the home and away addresses a daemon publishes are checked`() {
        // homeUrl takes an https private literal, bracketed IPv6 included, only on the paired
        // URL's port with nothing after it. Another port, no port, http, the loopback literal
        // tried, a leading-zero octet, a public host, a path, user info and null all give null.
        assertEquals("https://10.0.0.7:8443", Routes.homeUrl("https://10.0.0.7:8443", paired))
        assertEquals("https://[fd00::7]:8443", Routes.homeUrl("https://[fd00::7]:8443", paired))
        for (bad in listOf("https://10.0.0.7:9443", "https://10.0.0.7", "http://10.0.0.7:8443", "https://127.0.0.2:8443",
                "https://010.0.0.7:8443", "https://8.8.8.8:8443", "https://10.0.0.7:8443/x", "https://u@10.0.0.7:8443", null))
            assertNull(Routes.homeUrl(bad, paired), bad)
        // awayUrl takes only tailnet literals on the paired port, so a private home literal,
        // another port or a query gives null.
        assertEquals("https://100.100.1.2:8443", Routes.awayUrl("https://100.100.1.2:8443", paired))
        assertEquals("https://[fd7a:115c:a1e0::2]:8443", Routes.awayUrl("https://[fd7a:115c:a1e0::2]:8443", paired))
        for (bad in listOf("https://10.0.0.7:8443", "https://100.100.1.2:9443", "https://100.100.1.2:8443?x", null))
            assertNull(Routes.awayUrl(bad, paired), bad)
    }
}
