package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The "What Quatalia's learned to do" screen's pure logic. Everything here is
 * a pure value function. `GET /skills` is `{own, quatalia}`; this screen shows
 * both groups but only ever offers deletion for `own`.
 */
object Skills {
    // At most this many rows of each group are read.
    private const val MAX_SHOWN = 64

    // Safe skill name: an unsafe name is never offered as forgettable.
    private val NAME = Regex("^[a-z0-9][a-z0-9-]{0,63}$")

    /**
     * One `/skills` row. `null` when malformed instead of trusting the wire.
     */
    private fun skill(row: Any?): Skill? {
        if (row !is JsonObject) return null
        val name = (row["name"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?.takeIf { NAME.matches(it) } ?: return null
        val description = (row["description"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotBlank() && it.length <= 300 } ?: return null
        // Only a JSON number counts: a quoted value, a fraction or anything not above zero gives
        // no change time, but the row is still kept.
        val changedMs = (row["changed_ms"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.content
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
        return Skill(name, description, changedMs)
    }

    /**
     * Both groups, or `null` when the response is so malformed nothing
     * parses (the screen shows its own error state, not two empty lists).
     * An absent `own` is reported as `null`, not as "learned nothing".
     */
    fun view(json: JsonObject?): SkillsView? {
        if (json == null) return null
        // A missing or non-array `quatalia` makes the whole view null, while `own` may be absent
        // without that.
        val quatalia = (json["quatalia"] as? JsonArray)?.take(MAX_SHOWN)?.mapNotNull { skill(it) } ?: return null
        // Rows are capped before malformed ones are dropped, so a group can show fewer than 64
        // even when later rows are valid.
        val own = (json["own"] as? JsonArray)?.take(MAX_SHOWN)?.mapNotNull { skill(it) }
        return SkillsView(learned = own, builtIn = quatalia)
    }

    /**
     * Whether a skill can be offered for forgetting at all: a name that
     * wouldn't pass this filter is shown read-only.
     */
    fun forgettable(name: String): Boolean = NAME.matches(name)

    /** The count line summarising both groups. */
    fun summary(view: SkillsView?): String = when {
        view == null -> "What it has learned to do"
        view.learned == null -> "${view.builtIn.size} it came with"
        view.learned.isEmpty() -> "Nothing learned yet · ${view.builtIn.size} it came with"
        else -> "${view.learned.size} learned · ${view.builtIn.size} it came with"
    }

    /** "Updated today" / "Updated N days ago" / "Updated N month(s) ago", or null when this skill has no change time. */
    fun changed(skill: Skill, nowMs: Long): String? {
        val changedMs = skill.changedMs ?: return null
        // Whole days, rounded down: 36 hours gives 1, and 45 days gives 1 month below.
        val days = (nowMs - changedMs) / 86_400_000L
        // A change time in the future is shown as today rather than as a negative count.
        if (nowMs < changedMs || days == 0L) return "Updated today"
        if (days == 1L) return "Updated yesterday"
        if (days < 30) return "Updated $days days ago"
        val months = days / 30
        return "Updated $months ${if (months == 1L) "month" else "months"} ago"
    }

    /**
     * The forget-failure explanation, chosen only from the failure's code.
     */
    fun explain(code: String?): String = when (code) {
        "APP_NOT_APPROVER" ->
            "Only your own phone can remove what it has learned."
        "APP_BUSY" ->
            "Quatalia is working on something that may be using it. Try again when it is done."
        else -> "That skill could not be removed just now. Try again."
    }
}
