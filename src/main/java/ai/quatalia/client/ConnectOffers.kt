package ai.quatalia.client

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses the guide's consent cards out of the snapshot's `connect`
 * object. A malformed card yields none. The Access card ("kind":
 * "level") uses this client's own fixed strings for its name.
 */
object ConnectOffers {
    /**
     * Exactly 16 lowercase hex digits after "offer-". Any id that passes is 22 characters long,
     * well inside the limit of 40.
     */
    private val OFFER_ID = Regex("^offer-[0-9a-f]{16}$")
    private val STATES = setOf("waiting", "connected", "declined", "expired")
    /**
     * Letters, digits and hyphens only. A header that fails becomes null, which makes
     * [ConnectOffer.needsKey] false.
     */
    private val HEADER = Regex("^[A-Za-z0-9-]{1,64}$")

    /** The fixed lines the Access card folds to. */
    const val LEVEL_GIVEN = "Full access given."
    const val LEVEL_DECLINED = "Not now for Full access."

    private fun text(row: JsonObject?, key: String, longest: Int): String? {
        // Numbers, booleans and JSON null count as absent. Only string primitives are read.
        val value = (row?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Non-empty, bounded in code points, and on a single line.
        return value?.takeIf {
            // Counts code points, not UTF-16 chars, so a 40-limit name can hold 40 emoji even
            // though each takes two chars.
            it.isNotEmpty() && it.codePointCount(0, it.length) <= longest && '\n' !in it
        }
    }

    /** The parsed card, or null when none rides this view. */
    fun of(view: JsonObject?): ConnectOffer? {
        val card = view?.get("connect") as? JsonObject ?: return null

        val offerId = text(card, "offer_id", 40)?.takeIf { OFFER_ID.matches(it) } ?: return null
        val state = text(card, "state", 12)?.takeIf { it in STATES } ?: return null
        // Unlike the other fields, carried_on may be empty or span lines. It is cut to 600 UTF-16
        // chars rather than rejected.
        val carriedOn = (card["carried_on"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.take(600)
        val asked = text(card, "asked", 300)

        // A missing or unknown kind yields no card. The level and mailbox kinds take fixed text
        // and never read a service object.
        when (text(card, "kind", 12)) {
            "level" -> return ConnectOffer(
                offerId = offerId,
                kind = "level",
                name = "Full access",
                about = "",
                host = "",
                url = null,
                signIn = null,
                header = null,
                prefix = "",
                state = state,
                carriedOn = carriedOn,
                asked = asked,
            )
            "mailbox" -> return ConnectOffer(
                offerId = offerId,
                kind = "mailbox",
                name = "Your mailbox",
                about = "Read, watch for mail, write emails you send",
                host = "",
                url = null,
                signIn = null,
                header = null,
                prefix = "",
                state = state,
                carriedOn = carriedOn,
                asked = asked,
            )
            "service" -> {
                val service = card["service"] as? JsonObject ?: return null
                val url = text(service, "url", 2048)?.takeIf { it.startsWith("https://") } ?: return null
                // A missing name or host drops the card, while a missing about or prefix becomes
                // empty.
                return ConnectOffer(
                    offerId = offerId,
                    kind = "service",
                    name = text(service, "name", 40) ?: return null,
                    about = text(service, "about", 120) ?: "",
                    host = text(service, "host", 253) ?: return null,
                    url = url,
                    signIn = text(service, "sign_in", 16),
                    header = text(service, "header", 64)?.takeIf { HEADER.matches(it) },
                    prefix = text(service, "prefix", 16) ?: "",
                    state = state,
                    carriedOn = carriedOn,
                    asked = asked,
                )
            }
            else -> return null
        }
    }

    /**
     * The permanent line a card folds to, read off the snapshot's
     * `connected_after`: "<name> connected" on success, "Not now for
     * <name>" after a decline, otherwise null.
     */
    fun after(view: JsonObject?): String? {
        val after = view?.get("connected_after") as? JsonObject ?: return null
        val state = text(after, "state", 12)
        // The Access card folds to its own fixed pair.
        if (text(after, "kind", 12) == "level") return when (state) {
            "connected" -> LEVEL_GIVEN
            "declined" -> LEVEL_DECLINED
            else -> null
        }
        val name = text(after, "name", 40) ?: return null
        return when (state) {
            "connected" -> "$name connected"
            "declined" -> "Not now for $name"
            else -> null
        }
    }
}
