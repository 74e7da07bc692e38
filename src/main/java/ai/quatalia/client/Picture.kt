package ai.quatalia.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * A picture attached to an answer, parsed from the answer's report.
 *
 * [url] and [source] are mutually exclusive: a picture parsed by [inAnswer] carries exactly one of them.
 */
data class Picture(val doc: Document, val url: String?, val source: String?) {
    /**
     * What the card names as the picture's origin: the [source] if there is one, otherwise the host of the [url],
     * otherwise the bare label.
     */
    val from: String
        get() = source
            ?: url?.let(Markdown::host)
            ?: "the web"

    companion object {
        const val YOU = "you"

        /**
         * Parse the pictures out of an answer's report (report.narration.pictures), at most 8 of them. Only image
         * documents are kept, and a URL is kept only if it is https and passes [Markdown.safeLink].
         */
        fun inAnswer(report: JsonObject?): List<Picture> {
            // report, or report.report
            val map = report?.get("report") as? JsonObject ?: report
            val narration = map?.get("narration") as? JsonObject ?: return emptyList()
            val rows = narration["pictures"] as? JsonArray ?: return emptyList()
            // The cap applies before filtering, so dropped rows still count toward the 8, and a
            // later valid picture past the eighth row is never read.
            return rows.take(8).mapNotNull { row ->
                val obj = row as? JsonObject ?: return@mapNotNull null
                // A row that Document.of cannot read, or that is not an image, is dropped.
                val doc = Document.of(obj)?.takeIf { it.image } ?: return@mapNotNull null
                // A non-string value, such as a number, counts as no URL, so that row can survive
                // only through its source.
                val url = (obj["url"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    ?.takeIf { it.startsWith("https://") && Markdown.safeLink(it) != null }
                // Exactly one of url and source is kept; an entry with both or neither is dropped.
                val source = (obj["source"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    ?.trim()?.take(60)?.ifEmpty { null }
                if ((url == null) == (source == null)) null else Picture(doc, url, source)
            }
        }

        /** Whether the web was closed (report.narration.web_off). */
        fun webOff(report: JsonObject?): Boolean {
            // Unwraps the same way as inAnswer, so both read the same narration.
            val map = report?.get("report") as? JsonObject ?: report
            val narration = map?.get("narration") as? JsonObject ?: return false
            // A missing or non-boolean web_off counts as false.
            return (narration["web_off"] as? JsonPrimitive)?.booleanOrNull == true
        }

        /** The reason there are no pictures. */
        fun whyNot(webOff: Boolean): String =
            if (webOff) "The web is closed. " else "It wasn't one Quatalia could check. "
    }
}
