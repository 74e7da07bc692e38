package ai.quatalia.client

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The native sign-in handshake for a connection. The device only opens the page the
 * server presents and relays the code and state. Plain blocking calls — run it off the
 * main thread.
 *
 * The flow closes its callback server on every path — completion, failure, timeout, and
 * user cancel — so there is no path that leaves a loopback listener behind. On cancel it
 * best-effort cancels the attempt.
 */
object ConnectionSignInFlow {

    /** How long to wait for the authorization redirect before expiring the attempt. */
    const val WAIT_MS = 600_000

    /**
     * @param open presents the authorization page to the user (browser / custom tab)
     * @param cancelled polled during the wait; true cancels the attempt
     * @return null on success, else a stable error code for the UI to render
     */
    fun run(
        api: QuataliaApi,
        name: String?,
        url: String?,
        server: String?,
        open: (String) -> Unit,
        cancelled: () -> Boolean = { false },
    ): String? = OAuthCallback.open().use { callback ->
        val id = api.connectionSignIn(
            name = name,
            url = url,
            server = server,
            redirectUri = callback.redirectUri,
        )
        try {
            try {
                // Poll until the server presents the authorization page.
                var page: String? = null
                // Up to 60 polls 500 ms apart, about 30 s, for the server to present its page. A
                // "failed" state returns its error at once.
                for (attempt in 0 until 60) {
                    val s = api.connectionSignInStatus(id)
                    val state = s.str("state")
                    if (state == "failed") return s.str("error") ?: "CONNECTION_SIGN_IN_FAILED"
                    page = s.str("open")
                    if (state == "open" && page != null) break
                    Thread.sleep(500)
                }
                val target = page
                // Only an http or https page is handed to open. A missing page or any other scheme
                // is refused before the user sees anything.
                if (target == null || !(target.startsWith("https://") || target.startsWith("http://"))) {
                    return "CONNECTION_SIGN_IN_PAGE_REFUSED"
                }

                open(target)
                val deadline = System.currentTimeMillis() + WAIT_MS
                var result: OAuthCallback.Back? = null
                // Waits in 2 s slices, so cancelled() is checked at least every 2 s within the 600
                // 000 ms (10 min) limit.
                while (result == null && System.currentTimeMillis() < deadline && !cancelled()) {
                    result = callback.await(2_000)
                }
                val back = result
                if (back == null) {
                    runCatching { api.connectionSignInCancel(id) }
                    // cancelled() is read again to tell a user cancel from plain expiry.
                    return if (cancelled()) "CONNECTION_SIGN_IN_CANCELLED" else "CONNECTION_SIGN_IN_EXPIRED"
                }
                if (back.error != null) {
                    runCatching { api.connectionSignInCancel(id) }
                    return "CONNECTION_SIGN_IN_DENIED"
                }

                // If the callback has no error but lacks code or state, the !! throws, and the
                // catch below cancels the attempt.
                api.connectionSignInCode(id, back.code!!, back.state!!)
                repeat(60) {
                    val s = api.connectionSignInStatus(id)
                    when (s.str("state")) {
                        "done" -> return null
                        "failed" -> return s.str("error") ?: "CONNECTION_SIGN_IN_FAILED"
                    }
                    Thread.sleep(500)
                }
                return "CONNECTION_SIGN_IN_FAILED"
            } catch (e: Exception) {
                // Any exception cancels the attempt on the server before it propagates.
                // runCatching keeps a failing cancel from replacing the original exception.
                runCatching { api.connectionSignInCancel(id) }
                throw e
            }
        } finally {
            // Runs on every exit, including returns. A cancel may repeat the one already sent
            // above.
            if (cancelled()) runCatching { api.connectionSignInCancel(id) }
        }
    }

    /**
     * Only string primitives count. Numbers, booleans, JsonNull and objects read as null.
     */
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
}
