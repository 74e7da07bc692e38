/*
 * Drives the connection sign-in flow against a real daemon. The flow hands a page address to its
 * open callback, and browser() answers by calling the page's redirect_uri with a query built from
 * its state. run returns null when sign-in succeeds and an error code string when it does not.
 */
package ai.quatalia.client

import ai.quatalia.daemon.Daemon
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class SignInTest {
    companion object {
        lateinit var daemon: Daemon

        @BeforeAll @JvmStatic fun start() { daemon = Daemon.start() }
        @AfterAll @JvmStatic fun stop() = daemon.close()
    }

    /**
     * The browser: it follows the page's address back to the redirect with what [back] makes of the state,
     * having first opened a connection there that sends nothing when [ahead].
     */
    private fun browser(ahead: Boolean = false, back: (String) -> String): (String) -> Unit = { page ->
        val query = URI(page).rawQuery.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val redirect = URL(query["redirect_uri"])
        val idle = if (ahead) Socket(redirect.host, redirect.port) else null
        thread {
            // The request goes out on its own thread because run is still waiting when open is
            // called. The body is read to the end before the idle socket is closed.
            val conn = URL(query["redirect_uri"] + "?" + back(query["state"]!!)).openConnection() as HttpURLConnection
            conn.inputStream.use { it.readBytes() }
            idle?.close()
        }
    }

    private fun run(open: (String) -> Unit, cancelled: () -> Boolean = { false }) = ConnectionSignInFlow.run(
        QuataliaApi(pairingWith(daemon)), "Linear", "https://mcp.linear.app/sse", null, open, cancelled)

    @Test
    fun `a connection is signed in through the browser`() {
        // A matching state signs in, including when an idle connection reached the redirect first.
        assertNull(run(browser { state -> "code=abc&state=$state" }))
        assertNull(run(browser(ahead = true) { state -> "code=abc&state=$state" }))
    }

    @Test
    fun `a refusal, a wrong state and a cancel end the sign-in`() {
        // An error parameter gives DENIED and a different state gives STATE_MISMATCH. When
        // cancelled turns true as soon as the page is opened, the flow ends with CANCELLED and no
        // redirect is made.
        assertEquals("CONNECTION_SIGN_IN_DENIED", run(browser { "error=access_denied" }))
        assertEquals("CONNECTION_SIGN_IN_STATE_MISMATCH", run(browser { "code=abc&state=forged" }))
        var opened = false
        assertEquals("CONNECTION_SIGN_IN_CANCELLED", run({ opened = true }, cancelled = { opened }))
    }
}
