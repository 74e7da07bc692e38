package ai.quatalia.client

import java.net.URI

/**
 * Reaching a paired relay: the order routes are tried in, the failure that is
 * reported, and the validation of the home and away URLs a relay publishes.
 */
object Routes {

    /**
     * The order the candidate routes are tried in: `preferred` first when it
     * is a valid index, then every other route in index order.
     */
    fun order(count: Int, preferred: Int): List<Int> =
        if (preferred in 0 until count) {
            // For example, count 3 and preferred 2 give [2, 0, 1]. An out-of-range preferred gives
            // [0, 1, 2].
            listOf(preferred) + (0 until count).filterNot { it == preferred }
        } else (0 until count).toList()

    /**
     * The error code for a handshake failure on `route`.
     *
     * A pin rejection counts as a pin or TLS failure only on route 0 and as
     * unreachable elsewhere; without a pin rejection, a presented certificate
     * means a TLS failure.
     */
    fun handshakeFailure(route: Int, pinRejected: Boolean, presented: Boolean): String = when {
        !pinRejected && presented -> "TLS_FAILED"

        !pinRejected -> "UNREACHABLE"

        // This branch is reached only with pinRejected true, so presented makes no difference
        // here.
        route == 0 -> "PIN_OR_TLS_FAILED"

        else -> "UNREACHABLE"
    }

    /**
     * The failure reported to the user, out of the failures per route.
     *
     * Route 0's failure wins unless it is `UNREACHABLE`; then any
     * `TLS_FAILED`; then route 0's failure after all; then any failure; and
     * `UNREACHABLE` when there is none.
     */
    fun reported(failures: Map<Int, TransportError>): TransportError =
        failures[0]?.takeIf { it.code != "UNREACHABLE" }
            ?: failures.values.firstOrNull { it.code == "TLS_FAILED" }
            ?: failures[0]
            ?: failures.values.firstOrNull()
            ?: TransportError("UNREACHABLE")

    /**
     * Accepts the home URL a relay published only as a bare `https` origin on
     * the paired port whose host is a canonical, non-loopback private IP
     * literal. Returns that origin, or null.
     */
    fun homeUrl(value: String?, pairedUrl: String): String? {
        // Bounded before it reaches the URI parser.
        value ?: return null
        if (value.length > 64) return null
        val home = runCatching { URI(value) }.getOrNull() ?: return null
        val candidate = home.takeIf {
            // An unparsable pairedUrl rejects every home URL.
            val paired = runCatching { URI(pairedUrl) }.getOrNull() ?: return@takeIf false
            val host = it.host ?: return@takeIf false
            // URI.host keeps the brackets of an IPv6 literal, so "[fd00::1]" becomes "fd00::1"
            // before the literal checks.
            val bare = host.trim('[', ']')
            // The whole 127.0.0.0/8 and ::1 are loopback.
            val loopback = bare.startsWith("127.") || bare == "::1"
            // Dotted quads with leading zeros are rejected so every address
            // has a single spelling.
            val octets = bare.split('.')
            val canonical = octets.size != 4 ||
                octets.none { it.length > 1 && it.startsWith("0") }
            // URI.port is -1 when no port is written, so a port must be explicit and match
            // pairedUrl's port exactly.
            canonical &&
                it.scheme == "https" &&
                it.userInfo == null &&
                it.rawPath.isNullOrEmpty() &&
                it.rawQuery == null &&
                it.rawFragment == null &&
                it.port == paired.port &&
                it.port > 0 &&
                !loopback &&
                PairingPayload.isPrivateLiteral(bare)
        } ?: return null
        return "https://${candidate.rawAuthority}"
    }

    /**
     * Accepts the away URL a relay published only as a bare `https` origin on
     * the paired port whose host is a tailnet IP literal. Returns that origin,
     * or null.
     */
    fun awayUrl(value: String?, pairedUrl: String): String? {
        value ?: return null
        if (value.length > 64) return null
        val away = runCatching { URI(value) }.getOrNull() ?: return null
        val paired = runCatching { URI(pairedUrl) }.getOrNull() ?: return null
        val host = away.host ?: return null
        val bare = host.trim('[', ']')
        return away
            .takeIf {
                // These are the same origin rules as homeUrl, but the tailnet test alone decides
                // the host, with no loopback or leading-zero check.
                it.scheme == "https" &&
                    it.userInfo == null &&
                    it.rawPath.isNullOrEmpty() &&
                    it.rawQuery == null &&
                    it.rawFragment == null &&
                    it.port == paired.port &&
                    it.port > 0 &&
                    PairingPayload.isTailnetLiteral(bare)
            }?.let { "https://${it.rawAuthority}" }
    }
}
