package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Which brain is answering, which model and effort it uses, and which models it offers.
 */
data class BrainView(
    val brain: String,
    val model: String,
    val effort: String?,
    val models: List<BrainModel>,
) {
    /** The model the brain is actually answering with, or null when the catalogue no longer lists it. */
    val chosen: BrainModel? get() = models.firstOrNull { it.id == model }

    /** "GPT-5.5 · High": the model by its catalogue name (or its id when not listed), then the effort if any. */
    val line: String
        get() = listOfNotNull(chosen?.name ?: model, effort?.let(::effortName)).joinToString(" · ")

    companion object {
        /** The brain ids a usage row may name. */
        val BRAINS: Set<String> = setOf("codex", "claude", "key", "local")

        /** A provider row's section title. */
        fun brainTitle(id: String): String = when (id) {
            "codex" -> "Codex"
            "claude" -> "Claude"
            "local" -> "Local"
            else -> "API key"
        }

        /** Accepted model ids, e.g. gpt-5.5, o3, x-ai/grok-4. */
        private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:/-]{0,79}\$")
        // Lowercase letters only, so "High" or "x-high" is dropped.
        private val EFFORT = Regex("^[a-z]{1,12}\$")

        /**
         * Read the server's answer defensively: ids and efforts that don't match the expected
         * patterns are dropped, and names and descriptions are trimmed and capped.
         */
        fun from(reply: JsonObject?): BrainView? {
            reply ?: return null
            // The cap of 24 applies before invalid entries are dropped, so fewer may survive.
            // Duplicate ids keep their first entry.
            val models = (reply["models"] as? JsonArray ?: emptyList())
                .take(24)
                .mapNotNull { element ->
                    val o = element as? JsonObject ?: return@mapNotNull null
                    // An entry without a valid id is skipped whole, not kept under a placeholder.
                    val id = o.str("id")?.takeIf { ID.matches(it) }
                        ?: return@mapNotNull null
                    BrainModel(
                        id = id,
                        name = o.str("name")?.trim()?.take(40)?.takeIf { it.isNotEmpty() } ?: id,
                        about = o.str("about")?.trim()?.take(100)?.takeIf { it.isNotEmpty() },
                        efforts = (o["efforts"] as? JsonArray ?: emptyList())
                            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                            .filter { EFFORT.matches(it) }
                            .distinct()
                            .take(6),
                    )
                }
                .distinctBy { it.id }
            // A missing or malformed current model discards the whole reply, even when the
            // catalogue parsed.
            val model = reply.str("model")?.takeIf { ID.matches(it) } ?: return null
            // A missing or unknown brain falls back to "key".
            return BrainView(
                brain = reply.str("brain")?.takeIf { it in setOf("codex", "claude", "key") }
                    ?: "key",
                model = model,
                effort = reply.str("effort")?.takeIf { EFFORT.matches(it) },
                models = models,
            )
        }

        /** "xhigh" reads "Extra high"; any other effort is shown with its first letter capitalised. */
        fun effortName(effort: String): String = when (effort) {
            "xhigh" -> "Extra high"
            else -> effort.replaceFirstChar { it.uppercase() }
        }

        private fun JsonObject.str(k: String): String? {
            val p = this[k] as? JsonPrimitive ?: return null
            // Only JSON strings count: "model": 5 reads as absent rather than "5".
            return if (p.isString) p.contentOrNull else null
        }
    }
}
