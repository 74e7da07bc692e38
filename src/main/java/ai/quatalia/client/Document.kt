package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Metadata of a finished document, as an answer's report or a revision
 * history lists it.
 */
data class Document(
    val id: String,
    val title: String,
    val version: Int,
    val type: String,
    val size: Long,
    val sha256: String,
) {
    /** Text the renderer can show directly (Markdown is read as text). */
    val text: Boolean get() = type in TEXT

    val image: Boolean get() = type in IMAGES

    val markdown: Boolean get() = type == "text/markdown"

    /** Short type badge, e.g. "PDF" for "application/pdf". */
    val label: String
        get() = when (type) {
            "text/plain" -> "TXT"
            "text/markdown" -> "MD"
            "text/csv" -> "CSV"
            "application/json" -> "JSON"
            "application/pdf" -> "PDF"
            "image/png" -> "PNG"
            "image/jpeg" -> "JPG"
            "image/gif" -> "GIF"
            "image/webp" -> "WEBP"
            else -> type.substringAfter('/').take(4).uppercase()
        }

    /** "N KB"-style readable size. */
    val sizeWords: String
        get() = when {
            size < 1024 -> "$size bytes"
            // Rounds up, so 1025 bytes reads "2 KB" and exactly 1024 reads "1 KB".
            size < 1024 * 1024 -> "${(size + 1023) / 1024} KB"
            else -> "%.1f MB".format(size / 1_048_576.0)
        }

    companion object {
        val TEXT = setOf("text/plain", "text/markdown", "text/csv", "application/json")
        val IMAGES = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

        // Accepted shapes of the validated fields.
        private val ID = Regex("^[A-Za-z0-9_-]{6,64}$")
        private val SHA = Regex("^[0-9a-f]{64}$")
        /**
         * Lowercase only, so a type such as "Image/PNG" drops the document.
         */
        private val TYPE = Regex("^[a-z]+/[a-z0-9.+-]{1,60}$")

        /** Most artifacts read from one answer. */
        private const val MAX = 8

        /** The documents a done exchange's report attaches. */
        fun inAnswer(report: JsonObject?): List<Document> {
            // The narration is looked up under a wrapping "report" object when there is one,
            // otherwise directly in the given object.
            val narration = ((report?.get("report") as? JsonObject) ?: report)
                ?.get("narration") as? JsonObject ?: return emptyList()
            val artifacts = narration["artifacts"] as? JsonArray ?: return emptyList()
            // The cap applies before parsing, so invalid entries still use up the eight slots.
            // Duplicates by id and version keep the first entry.
            return artifacts.take(MAX)
                .mapNotNull { (it as? JsonObject)?.let(::of) }
                .distinctBy { it.id to it.version }
        }

        /**
         * One revision per entry of a revision history, newest first. The
         * history lists revisions by "number", not the "version" an exchange
         * reference carries; fields the history omits but the caller knows
         * ([id], [title]) are supplied.
         */
        fun versions(reply: JsonObject?, id: String, title: String): List<Document> {
            val list = reply?.get("versions") as? JsonArray ?: return emptyList()
            // Capped at 200, which is also the highest version accepted.
            return list.take(200)
                .mapNotNull { rev ->
                    (rev as? JsonObject)?.let {
                        of(
                            buildJsonObject {
                                // These puts come after the copied keys, so the caller's id and
                                // title replace any the revision carries.
                                for ((key, value) in it) put(key, value)
                                put("id", JsonPrimitive(id))
                                put("title", JsonPrimitive(title))
                            },
                            version = "number",
                        )
                    }
                }
                .sortedByDescending { it.version }
        }

        /**
         * Validated parse: an invalid id, version, type or sha256 drops the
         * document; a missing title or size falls back to a default.
         * [version] names the field a revision carries it under.
         */
        fun of(o: JsonObject, version: String = "version"): Document? {
            val id = o.string("id")?.takeIf(ID::matches) ?: return null
            val title = o.string("title")?.trim()?.take(160)?.takeIf(String::isNotEmpty) ?: "A document"
            val v = o.long(version)?.toInt()?.takeIf { it in 1..200 } ?: return null
            val type = o.string("type")?.takeIf(TYPE::matches) ?: return null
            // A missing or negative size becomes 0, which reads "0 bytes".
            val size = o.long("size")?.takeIf { it >= 0 } ?: 0L
            val sha = o.string("sha256")?.takeIf(SHA::matches) ?: return null
            return Document(id, title, v, type, size, sha)
        }

        /**
         * Accepts only JSON strings, so a number given for a text field drops or defaults it.
         */
        private fun JsonObject.string(k: String): String? =
            (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /**
         * Does not check isString, unlike string.
         */
        private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    }
}
