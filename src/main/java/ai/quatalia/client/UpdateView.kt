package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Update status taken from the "update" object of a keeper reply. Versions are gated by a strict token grammar, release
 * notes and the error text are capped plain text, and the window time falls back to "03:00" when it is not HH:MM.
 */
data class UpdateView(
    val keeper: Boolean,
    val current: String?,
    val available: String?,
    val notes: List<String>,
    val state: String,
    val tonight: Boolean,
    val auto: Boolean,
    val now: Boolean,
    val at: String,
    val zone: String?,
    val checkedMs: Long?,
    val error: String?,
) {
    /** An update is staged and a version is available. */
    val ready: Boolean get() = state == "ready" && available != null

    /** A swap is in flight. */
    val updating: Boolean get() = state == "updating"

    companion object {
        // HH:MM, 24-hour.
        private val HOUR_PATTERN = Regex("^([01]\\d|2[0-3]):[0-5]\\d\$")
        // Version tokens: a short bounded grammar that cannot carry markup.
        private val VERSION_PATTERN = Regex("^[0-9A-Za-z.+-]{1,32}\$")

        /**
         * Extract and sanitize the update status from a reply. Null when the reply has no "update" object. A version
         * that fails the gate goes null, notes are capped at 8 entries of 120 characters, an invalid hour becomes
         * "03:00", and the error text is capped at 200 characters.
         */
        fun from(reply: JsonObject?): UpdateView? {
            // A reply without an "update" object, or whose "update" is not an object, yields no
            // view at all.
            val u = reply?.get("update") as? JsonObject ?: return null
            val available = u["available"] as? JsonObject
            // Only an explicit JSON true enables this; a missing, null, non-boolean or false value
            // reads as false.
            val keeper = (u["keeper"] as? JsonPrimitive)?.booleanOrNull == true
            val current = primitiveString(u, "current")?.takeIf { VERSION_PATTERN.matches(it) }
            val version = primitiveString(available, "version")?.takeIf { VERSION_PATTERN.matches(it) }
            // Null entries are dropped before the cap of 8, so they do not use up a slot. Each
            // kept note is cut to 120 characters.
            val notes = (available?.get("notes") as? JsonArray)
                .orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.take(120) }
                .take(8)
            // Any string passes through unchecked, so state may be a value other than "ready" or
            // "updating".
            val state = primitiveString(u, "state") ?: "idle"
            val tonight = (u["tonight"] as? JsonPrimitive)?.booleanOrNull == true
            val now = (u["now"] as? JsonPrimitive)?.booleanOrNull == true
            // Unlike the other flags, auto defaults to true. Only an explicit false turns it off.
            val auto = (u["auto"] as? JsonPrimitive)?.booleanOrNull != false
            val at = primitiveString(u, "at")?.takeIf { HOUR_PATTERN.matches(it) } ?: "03:00"
            val zone = primitiveString(u, "zone")
            // A value that does not parse as a Long, such as a fraction, gives null.
            val checkedMs = (u["checked_ms"] as? JsonPrimitive)?.longOrNull
            val error = primitiveString(u, "error")?.take(200)
            return UpdateView(keeper, current, version, notes, state, tonight, auto, now, at, zone, checkedMs, error)
        }

        /** Whether a zone string looks like an Area/Location time zone name or "UTC". */
        fun sendable(zone: String): Boolean = Regex("^[A-Za-z_]+(/[A-Za-z0-9_+\\-]+){1,2}$|^UTC$").matches(zone)

        /** HH:MM shown as H:MM. */
        fun hour(at: String): String = at.removePrefix("0")

        private fun primitiveString(o: JsonObject?, k: String): String? {
            // JSON null is not a string, so it also returns null here.
            val p = o?.get(k) as? JsonPrimitive ?: return null
            // Strings only; numbers and booleans are ignored.
            return if (p.isString) p.contentOrNull else null
        }
    }
}
