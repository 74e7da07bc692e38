package ai.quatalia.client

/** A tool call on a connected server, with its state and expiry. */
data class ConnectionCall(
    val askId: String,
    val server: String,
    val tool: String,
    val about: String,
    val arguments: String,
    val state: String,
    val code: String?,
    val expiresMs: Long,
) {
    /**
     * Derived on each read from server, tool and arguments, and not part of equals.
     */
    val shownSha256: String get() = ConnectionCalls.shown(server, tool, arguments)
    val waiting: Boolean get() = state == "waiting"
}
