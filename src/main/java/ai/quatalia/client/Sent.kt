package ai.quatalia.client

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * A file the owner sent (or a generated image the assistant made), as a durable card: the artifact id
 * (for the download route) and its document (a null document means the file was removed since).
 */
data class Sent(val id: String, val doc: Document?) {

    companion object {
        const val MOST = 5
        const val MAX_BYTES = 26_214_400L  // 25 MB.
        private val ID = Regex("^art_[0-9a-f]{24}\$")  // The shape of an artifact id.

        /** The attachments of the user message made under this view. */
        fun inMessage(view: JsonObject?): List<Sent> =
            of(view?.get("attachments") as? JsonArray)

        /** The assistant's attachments for the given question. */
        fun inAnswer(view: JsonObject?, questionId: String?): List<Sent> = when (questionId) {
            null -> emptyList()
            else -> of((view?.get("answer_attachments") as? JsonObject)?.get(questionId) as? JsonArray)
        }

        /**
         * The cap is applied before rows are checked, so malformed rows still use up places among
         * the first five. A null or missing array gives an empty list.
         */
        private fun of(rows: JsonArray?): List<Sent> =
            (rows ?: emptyList<JsonElement>()).take(MOST).mapNotNull { row ->
                val obj = row as? JsonObject ?: return@mapNotNull null
                // The id must be a JSON string in artifact-id shape, or the row is dropped, even
                // one marked removed.
                val id = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    ?.takeIf { ID.matches(it) }
                    ?: return@mapNotNull null
                // "removed": true: render that state, never a card that never loads.
                if ((obj["removed"] as? JsonPrimitive)?.booleanOrNull == true) Sent(id, null)
                else card(obj)?.let { Sent(id, it) }
            }

        /** One artifact's card, under the owner's own name when one is given. Null if the document
         *  can't be read or its id isn't an artifact id. */
        fun card(obj: JsonObject): Document? = Document.of(obj)
            ?.takeIf { ID.matches(it.id) }
            ?.let { it.copy(title = name(obj) ?: it.title) }

        /** The owner's name for the file, trimmed and bounded, for display only. */
        private fun name(obj: JsonObject): String? = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }
            ?.contentOrNull?.trim()?.take(160)?.ifEmpty { null }

        /** The sentence the owner gets for a file with no words, kept as literal text. */
        fun wordless(files: List<String>): String {
            // An empty list counts as all pictures and would read "Sent 0 photos." One non-image
            // file turns every noun into "file".
            val pictures = files.all { it.startsWith("image/") }
            val noun = if (pictures) "photo" else "file"
            return if (files.size == 1) "Sent a $noun." else "Sent ${files.size} ${noun}s."
        }

        /** The reason a picked file is declined, for the chip's label. */
        fun tooBig(name: String, size: Long): String {
            val shown = when {
                // Megabytes round to the nearest whole number, so 1,572,864 bytes shows "2 MB".
                // Below that, kilobytes round up, so 1,025 bytes shows "2 KB".
                size >= 1_048_576 -> "%.0f MB".format(size / 1_048_576.0)
                else -> "${(size + 1023) / 1024} KB"
            }
            // The 25 MB here is MAX_BYTES (25 × 1,048,576), so the two must change together.
            return "$name is $shown. I can take files up to 25 MB."
        }

        /** The document type for a file name's extension, or null if it isn't one that is accepted. */
        fun typeOf(name: String): String? =
            when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "pdf" -> "application/pdf"
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                "txt", "log" -> "text/plain"
                "md" -> "text/markdown"
                "csv" -> "text/csv"
                "json" -> "application/json"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "heic", "heif" -> "image/heic"
                else -> null
            }

        /** A short badge: the file's own extension when it reads like one, else a family from the type. */
        fun label(name: String, type: String): String {
            val ext = name.substringAfterLast('.', "")
            // For "report.tar.gz" the badge is "GZ". A name with no dot falls back to the type, so
            // "application/pdf" gives "PDF" and "text/markdown" gives "MARK".
            val shown = ext.takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
            return shown?.uppercase(Locale.ROOT) ?: type.substringAfter('/').take(4).uppercase(Locale.ROOT)
        }
    }
}
