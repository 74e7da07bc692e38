package ai.quatalia.client

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder

/**
 * A one-shot loopback listener for a browser sign-in. The browser is sent
 * back to this listener with the authorization code in the query. A raw
 * ServerSocket, not an HTTP server: one connection at a time, one redirect.
 */
class OAuthCallback private constructor(private val server: ServerSocket) : AutoCloseable {

    /** http://127.0.0.1:<port>/callback on the port this listener bound. */
    val redirectUri: String get() = "http://127.0.0.1:${server.localPort}/callback"

    data class Back(val code: String?, val state: String?, val error: String?)

    /**
     * Waits for the redirect and answers the browser with a small page.
     * Null on timeout, when accepting fails, or once the listener is closed.
     * GET requests that carry neither a usable code and state nor an error
     * are answered and the wait goes on; other requests are not answered.
     */
    fun await(timeoutMs: Int): Back? {
        /**
         * The deadline is fixed once, so stray requests that keep the loop going never stretch the
         * total wait past timeoutMs.
         */
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!server.isClosed) {
            // A soTimeout of 0 would mean waiting forever, so time already used up must return
            // here before the timeout is set.
            val left = (deadline - System.currentTimeMillis()).toInt()
            if (left <= 0) return null
            // Each accept gets only the time left, e.g. 60000 ms allowed with 45000 ms gone gives
            // 15000.
            server.soTimeout = left
            val conn = try {
                server.accept()
            } catch (ex: SocketTimeoutException) {
                return null
            } catch (ex: Exception) {
                // Closing the listener from another thread makes accept throw, which lands here.
                return null // the app stopped listening
            }
            conn.use { c ->
                c.soTimeout = 5000
                // Only the request line is read; headers and body are ignored. A connection that
                // sends nothing in time, or breaks off, is dropped and the wait goes on.
                val line = try { c.getInputStream().bufferedReader().readLine() } catch (_: IOException) { null } ?: return@use
                val parts = line.split(' ')
                if (parts.getOrNull(0) != "GET") return@use
                val target = parts.getOrNull(1) ?: ""
                // The marker may appear anywhere in the target, e.g. in "/x/callback?code=1", so
                // the startsWith checks below decide what counts.
                val query = target.substringAfter("/callback?", "")
                val params = query.split('&').mapNotNull { pair ->
                    val key = pair.substringBefore('=', "")
                    val value = pair.substringAfter('=', "")
                    // A pair with no '=' has an empty key and is dropped, and so is "=v". A
                    // repeated key keeps its last value. The decoder turns '+' into a space.
                    if (key.isEmpty()) null else key to URLDecoder.decode(value, "UTF-8")
                }.toMap()
                val code = params["code"]
                val state = params["state"]
                // An authorization failure ends the wait at once.
                val error = params["error"]?.take(64)?.takeIf { target.startsWith("/callback?") }
                val page = when {
                    error != null -> "Not signed in. You can go back to Quatalia."
                    target.startsWith("/callback?") && code != null && state != null ->
                        "Signed in. You can go back to Quatalia."
                    else -> "Quatalia did not get a sign-in here."
                }
                val body = "<!doctype html><meta charset=utf-8>" +
                    "<meta name=viewport content='width=device-width'>" +
                    "<body style='font:18px sans-serif;padding:32px;background:#F4F1E9;color:#242720'>" +
                    page + "</body>"
                // Content-Length must count UTF-8 bytes, not characters.
                val bytes = body.toByteArray()
                c.getOutputStream().apply {
                    write(("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${bytes.size}\r\n" +
                        "Cache-Control: no-store\r\n" +
                        "Connection: close\r\n\r\n").toByteArray())
                    write(bytes)
                    flush()
                }
                // The page is written before returning so the browser always shows it.
                if (error != null) return Back(null, null, error)
                if (target.startsWith("/callback?") && code != null && state != null) {
                    // Overlong codes or states are not accepted.
                    if (code.length <= 2048 && state.length <= 512) return Back(code, state, null)
                }
            }
        }
        return null
    }

    override fun close() {
        // Closing wakes a waiting accept, and await then returns null.
        runCatching { server.close() }
    }

    companion object {
        /** Binds 127.0.0.1 on a free port; the phone's own loopback only. */
        fun open(): OAuthCallback =
            OAuthCallback(ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    }
}
