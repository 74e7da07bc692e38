package ai.quatalia.client

// One call waiting on the person, with what it asks and its current state.
data class ConnectionCall(
    val askId: String,
    val server: String,
    val tool: String,
    val about: String,
    val arguments: String,
    /** "waiting" or "asking". */
    val state: String,
    val code: String?,
    /** Expiry time in milliseconds. */
    val expiresMs: Long,
    /** The question it asks; only counts as `asking` when present. */
    val question: ConnectionQuestion? = null,
    val chose: String? = null,
    val askedBy: String? = null
) {
    /** The fingerprint of the server, tool and arguments shown. */
    val shownSha256: String get() = ConnectionCalls.shown(server, tool, arguments)

    /**
     * Only the exact string "waiting" counts here, since the state is plain text.
     */
    val waiting: Boolean get() = state == "waiting"
    /**
     * A call in state "asking" without a question is neither asking nor waiting, so both flags can
     * be false.
     */
    val asking: Boolean get() = state == "asking" && question != null

    /** The fingerprint of the question shown, or null without one. */
    val askedSha256: String?
        get() = question?.let { ConnectionCalls.asked(server, tool, it) }
}
