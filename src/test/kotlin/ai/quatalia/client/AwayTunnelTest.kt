/*
 * Starts a real daemon and reaches it only through AwayTunnel's door, since the direct url given
 * to PinnedTransport is a loopback port nothing listens on. It checks a health request, then a
 * 200,000-byte upload after a network change. It also checks that a key mapped by a system
 * property is refused while the tunnel's check throws and reached once it passes. A key no peer
 * answers ends in an UNREACHABLE TransportError.
 */
package ai.quatalia.client

import ai.quatalia.daemon.Daemon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AwayTunnelTest {
    @Test
    fun `the daemon is reached from away through the door`() = Daemon.start().use { daemon ->
        var failing = false
        // The lambda throws while failing is true, so the test can make a door lookup fail on
        // purpose.
        val tunnel = AwayTunnel { if (failing) error("not ready") }
        val transport = PinnedTransport(deadUrl(), daemon.pin, door = tunnel.door(daemon.awayKey))
        assertEquals(200, transport.request("GET", "/health").status)
        assertEquals("door", transport.route)

        tunnel.networkChanged()
        val upload = transport.attachment(ByteArray(200_000) { 7 }, "a.bin", daemon.token)
        assertEquals(200, upload.status)

        val moved = "ee".repeat(32)
        // Maps the new key to the daemon's host and port. The finally block clears it, so it does
        // not leak into other tests.
        System.setProperty("iroh.endpoint.$moved", daemon.url.removePrefix("https://"))
        try {
            failing = true
            // While the check throws, door gives null rather than passing the error on.
            assertNull(tunnel.door(moved))
            failing = false
            val again = PinnedTransport(deadUrl(), daemon.pin, door = tunnel.door(moved))
            assertEquals(200, again.request("GET", "/health").status)
        } finally {
            System.clearProperty("iroh.endpoint.$moved")
        }
    }

    @Test
    fun `a key that no peer answers is unreachable`() {
        val transport = PinnedTransport(deadUrl(), "0".repeat(64), door = AwayTunnel().door("ff".repeat(32)))
        assertEquals("UNREACHABLE", assertThrows<TransportError> { transport.request("GET", "/health") }.code)
    }
}
