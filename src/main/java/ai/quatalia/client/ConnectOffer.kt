package ai.quatalia.client

/**
 * A consent card the guide is offering, carried in the view snapshot.
 * The card folds to one permanent line once accepted or declined.
 */
data class ConnectOffer(
    val offerId: String,
    /** "service" | "mailbox" | "level" — the three card shapes. */
    val kind: String,
    val name: String,
    val about: String,
    val host: String,
    /** An https:// service address; null for the Mailbox and Access cards. */
    val url: String?,
    /** How the service is signed in to, e.g. "key". */
    val signIn: String?,
    /** The header a service's key travels in. */
    val header: String?,
    /** Text put before the key in [header]; may be empty. */
    val prefix: String,
    /** "waiting" | "connected" | "declined" | "expired". */
    val state: String,
    /** The reply that travels with the offer — daemon text. */
    val carriedOn: String? = null,
    /** The guide's reason for asking — daemon text. */
    val asked: String? = null,
) {
    /**
     * True only for "waiting". [ConnectOffers.of] drops any card whose state is outside the four
     * listed.
     */
    val waiting: Boolean get() = state == "waiting"
    val mailbox: Boolean get() = kind == "mailbox"

    /** A service whose key must be pasted in. */
    val needsKey: Boolean get() = signIn == "key" && header != null

    val level: Boolean get() = kind == "level"

    /**
     * The permanent line a card folds to: "<name> connected" on success,
     * "Not now for <name>" on a decline. The Access card keeps one fixed
     * pair of lines.
     */
    val folded: String
        get() = if (level) {
            // The Access card ignores [name] and uses the two fixed lines kept in [ConnectOffers].
            if (state == "declined") ConnectOffers.LEVEL_DECLINED else ConnectOffers.LEVEL_GIVEN
        } else {
            // Any state but "declined" takes the success line, so "waiting" and "expired" also
            // read "<name> connected".
            if (state == "declined") "Not now for $name" else "$name connected"
        }
}
