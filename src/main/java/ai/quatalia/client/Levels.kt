package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * How much its daemon does without asking: the phone's statement of the
 * three levels and every word of the upgrade dialogue.
 */
object Levels {
    /** The levels, lowest first. */
    val NAMES: List<String> = listOf("closed", "web", "full")

    /** The one sentence over the three. */
    fun lead(name: String): String = "How far $name may go on its own. You choose; it never changes this itself."

    /** What still asks first, at every level. */
    const val STILL_ASKS: String = "Its own sending, paying and switching still ask you first, at every level."

    /** The waiting line when a keeper starts it again. */
    const val RESTARTING: String = "Its computer restarts for this, after any running work. Usually about a minute."

    /** Shown in place of RESTARTING when no service can start it again. */
    const val NO_KEEPER: String = "Its computer has to be made again for this. At its computer, run: quatalia update"

    /** The line quoting what the named side asks. */
    fun says(name: String, asked: String): String = "$name says: $asked"

    /** The waiting line, fitted to whether a keeper will start it again. */
    fun waiting(view: LevelView): String = if (view.keeper) RESTARTING else NO_KEEPER

    /** The button's question, fitted to the level being asked about. */
    fun yes(name: String): String = if (name == "full") "Give Full access" else "Allow the web"

    /**
     * Only a string counts: a number, object or blank string reads as missing. Longer text is cut
     * to longest characters, so 700 characters of words keep the first 600.
     */
    private fun text(row: JsonObject, key: String, longest: Int): String? =
        (row[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf(String::isNotBlank)?.take(longest)

    /**
     * Its level, usual and the rules, read from a hello's levels field.
     * Rows without a known name, a title or words are dropped; without a
     * chosen level among the rest there is no view.
     */
    fun of(view: JsonObject?): LevelView? {
        if (view == null) return null
        // Non-object rows are skipped. For a repeated name, the first usable row wins.
        val levels = (view["levels"] as? JsonArray).orEmpty().mapNotNull { element ->
            val row = element as? JsonObject ?: return@mapNotNull null
            val name = text(row, "name", 12)
            // Unknown names are dropped, so every kept row can be ranked by NAMES.
            if (name == null || name !in NAMES) return@mapNotNull null
            Level(
                name = name,
                title = text(row, "title", 60) ?: return@mapNotNull null,
                line = text(row, "line", 200).orEmpty(),
                words = text(row, "words", 600) ?: return@mapNotNull null,
            )
        }.distinctBy { it.name }
        val now = text(view, "level", 12)
        // The chosen level must be a kept row. This keeps LevelView.chosen from being null.
        if (now == null || levels.none { it.name == now }) return null
        // Settled and keeper read true unless sent as false, so a missing or non-boolean value
        // means true. Usual falls back to web and is not checked against NAMES.
        return LevelView(
            level = now,
            usual = text(view, "usual", 12) ?: "web",
            settled = (view["settled"] as? JsonPrimitive)?.booleanOrNull != false,
            levels = levels,
            keeper = (view["keeper"] as? JsonPrimitive)?.booleanOrNull != false,
        )
    }
}
