package ai.quatalia.client

import ai.quatalia.daemon.Daemon
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransportTest {
    companion object {
        /**
         * Set in start() before any test runs; lateinit means reading it earlier throws.
         */
        lateinit var daemon: Daemon

        @BeforeAll @JvmStatic fun start() { daemon = Daemon.start() }
        @AfterAll @JvmStatic fun stop() = daemon.close()
    }

    /**
     * Fails the test unless block throws a TransportError, then gives that error's code for
     * comparison.
     */
    private fun code(block: () -> Unit) = assertThrows<TransportError>(block).code

    @Test
    fun `the paired daemon is reached over the cable`() {
        val transport = PinnedTransport(daemon.url, daemon.pin)
        assertEquals(HttpResult(200, """{"ok":true}"""), transport.request("GET", "/health"))
        assertEquals("cable", transport.route)
        // A rejected token comes back as a 401 result carrying the daemon's body, not as a thrown
        // TransportError.
        assertEquals(HttpResult(401, """{"error":"UNAUTHORIZED"}"""), transport.request("GET", "/v1/missions", token = "wrong"))
        assertEquals(200, transport.waitingRequest("/health", daemon.token, 500).status)
    }

    @Test
    fun `a wrong pin fails, and a dead cable falls over to the home network`() {
        // A pin that differs from the hash of the daemon's key fails the handshake and is reported
        // as PIN_OR_TLS_FAILED, not UNREACHABLE.
        assertEquals("PIN_OR_TLS_FAILED", code { PinnedTransport(daemon.url, "0".repeat(64)).request("GET", "/health") })
        // Nothing answers at the cable address, so the request only succeeds by falling back to
        // homeUrl, and route records which path served it.
        val transport = PinnedTransport(deadUrl(), daemon.pin, homeUrl = daemon.url)
        assertEquals(200, transport.request("GET", "/health").status)
        assertEquals("home-network", transport.route)
        // Without a home address, the same dead cable gives UNREACHABLE.
        assertEquals("UNREACHABLE", code { PinnedTransport(deadUrl(), daemon.pin).request("GET", "/health") })
        // The host check runs in the constructor, before any request is made.
        assertEquals("HOST_NOT_PRIVATE", code { PinnedTransport("https://8.8.8.8:8443", daemon.pin) })
        assertEquals("HOST_NOT_PRIVATE", code { PinnedTransport(daemon.url, daemon.pin, awayUrl = "https://10.0.0.1:8443") })
    }

    @Test
    fun `what is outside the allowlist is refused before any connection`() {
        // This transport is aimed at a dead address, so any call let through would end as
        // UNREACHABLE. Each denial code below therefore shows that the call was refused before
        // connecting.
        val dead = PinnedTransport(deadUrl(), daemon.pin)
        assertEquals("PATH_DENIED", code { dead.request("GET", "/etc/passwd") })
        // Dot segments and query strings are refused even under /v1.
        assertEquals("PATH_DENIED", code { dead.request("GET", "/v1/a/../b") })
        assertEquals("PATH_DENIED", code { dead.request("GET", "/v1/a?X=1") })
        assertEquals("METHOD_DENIED", code { dead.request("DELETE", "/v1/missions") })
        assertEquals("PATH_DENIED", code { dead.page("GET", 5173, "a/../b", null, null, null, null) })
        // %2E%2e is a percent-encoded, mixed-case '..', so encoded dot segments are refused as
        // well as plain ones.
        assertEquals("PATH_DENIED", code { dead.page("GET", 5173, "a/%2E%2e/b", null, null, null, null) })
        // For pages, a disallowed method such as TRACE gives PATH_DENIED rather than
        // METHOD_DENIED.
        assertEquals("PATH_DENIED", code { dead.page("TRACE", 5173, "a", null, null, null, null) })
        assertEquals("PATH_DENIED", code { dead.page("GET", 80, "a", null, null, null, null) })
        // A cookie holding a carriage return and line feed, which would start a new header line,
        // is refused.
        assertEquals("PATH_DENIED", code { dead.page("GET", 5173, "a", null, null, null, null, cookie = "a\r\nb") })
        assertEquals("FILE_DENIED", code { dead.attachment(ByteArray(0), "empty.txt", null) })
        // Audio may only go to its own path: /v1/voice is refused, and so is a clip one byte over
        // MAX_AUDIO.
        assertEquals("AUDIO_DENIED", code { dead.audio("/v1/voice", ByteArray(10), null) })
        assertEquals("AUDIO_DENIED", code { dead.audio("/v1/speech", ByteArray(PinnedTransport.MAX_AUDIO + 1), null) })
    }

    @Test
    fun `files go up with their progress and come back, within the caps`() {
        val transport = PinnedTransport(daemon.url, daemon.pin)
        // 153,600 bytes is two full 65,536-byte chunks plus 22,528. The 251-value pattern does not
        // line up with the chunk size, so a chunk put back in the wrong place would fail the
        // round-trip comparison.
        val bytes = ByteArray(153_600) { (it % 251).toByte() }
        val progress = mutableListOf<Long>()
        val sent = transport.attachment(bytes, "my notes.txt", daemon.token) { progress += it }
        // Progress reports the running total after each chunk: 65,536, then 131,072, then the full
        // 153,600.
        assertEquals(listOf(65_536L, 131_072L, 153_600L), progress)
        val doc = Document.of(Json.parseToJsonElement(sent.body) as JsonObject)!!
        assertEquals("my notes.txt", doc.title)
        assertEquals("text/plain", doc.type)
        assertArrayEquals(bytes, transport.file("/v1/attachments/${doc.id}", daemon.token).bytes)
        // One byte over MAX_RESPONSE: request() must refuse to read it back, while file() returns
        // it whole.
        val big = transport.attachment(ByteArray(PinnedTransport.MAX_RESPONSE + 1), "big.bin", daemon.token)
        // toString() on a JSON string primitive keeps its quotes, which trim removes.
        val id = (Json.parseToJsonElement(big.body) as JsonObject)["id"].toString().trim('"')
        assertEquals("RESPONSE_TOO_LARGE", code { transport.request("GET", "/v1/attachments/$id", token = daemon.token) })
        assertEquals(PinnedTransport.MAX_RESPONSE + 1, transport.file("/v1/attachments/$id", daemon.token).bytes.size)
    }

    @Test
    fun `voice, speech and the preview page`() {
        val transport = PinnedTransport(daemon.url, daemon.pin)
        assertEquals("""{"text":"hi"}""", String(transport.voice("""{"text":"hi"}""", daemon.token).bytes))
        val wav = Wav.encode(ShortArray(16_000))
        assertEquals(HttpResult(200, """{"transcript":"","audio_ms":1000}"""), transport.audio("/v1/speech", wav, daemon.token))

        // A plain HTTP page server on a free loopback port. It echoes the method, URI and Cookie
        // header and sets a cookie, so its reply shows what the preview relay passed on.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        site.createContext("/") { x ->
            val said = "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Cookie")}".toByteArray()
            x.responseHeaders.add("Set-Cookie", "s=1")
            x.sendResponseHeaders(200, said.size.toLong())
            x.responseBody.use { it.write(said) }
        }
        site.start()
        try {
            val page = transport.page("GET", site.address.port, "app/index.html", "a=1", null, null, daemon.token, "c=2")
            assertEquals(200, page.status)
            assertEquals("GET /app/index.html?a=1 c=2", String(page.bytes))
            // The case of header names is not fixed along the way, so the name is compared
            // ignoring case; the page's Set-Cookie must come through.
            assertTrue(page.headers.any { (k, v) -> k.equals("Set-Cookie", ignoreCase = true) && v == "s=1" })
        } finally {
            // Stopped in finally so the page server's port is freed even when an assertion fails.
            site.stop(0)
        }
    }
}
