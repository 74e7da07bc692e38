package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** A `narration.previews` entry of an answer report. */
data class Preview(
    val port: Int,
    val path: String,
    val title: String,
) {
    companion object {
        /** Reads up to four valid previews from the report's narration; invalid entries are skipped. */
        fun inAnswer(report: JsonObject?): List<Preview> {
            // The narration may sit under "report" or directly on the given object.
            val body = (report?.get("report") as? JsonObject) ?: report
            // A missing or non-object narration gives an empty list, not an error.
            val narration = body?.get("narration") as? JsonObject ?: return emptyList()
            // Only the first four array entries are considered, so a rejected entry among them is
            // not replaced by a fifth.
            return (narration["previews"] as? JsonArray).orEmpty().take(4).mapNotNull { entry ->
                val row = entry as? JsonObject ?: return@mapNotNull null
                // A quoted number such as "8080" is rejected. The port must be a JSON number in
                // 1024..65535.
                val port = (row["port"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }
                    ?.intOrNull
                    ?.takeIf { it in 1024..65535 }
                    ?: return@mapNotNull null
                val path = (row["path"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { it.length <= 300 && PATH.matches(it) }
                    ?: return@mapNotNull null
                // An empty or over-long title drops the whole entry, not just the title.
                val title = (row["title"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { it.length in 1..160 }
                    ?: return@mapNotNull null
                Preview(port, path, title)
            }
        }

        // An absolute path of printable ASCII that doesn't begin with "//" or "/\".
        private val PATH = Regex("^/(?![/\\\\])[\\x21-\\x7E]*$")
    }
}
