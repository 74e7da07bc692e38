package ai.quatalia.client

import java.net.IDN
import java.net.URI

/**
 * The chat's small, hand-rolled Markdown reader.
 *
 * The grammar is a CommonMark-shaped subset, not all of CommonMark:
 * headings (`#`), horizontal rules, `**bold**`, `*italic*`, `` `code` ``,
 * fenced code with an optional language tag, `>` quotes, `-`/`*`/`+` bullets,
 * numbered lists, GFM pipe tables, links and pictures (`[words](url)`,
 * `![words](url)`), and bare `http(s)://` links.
 */
object Markdown {

    /** One block-level element. */
    sealed class Block {
        data class Heading(val level: Int, val text: String) : Block()
        data class Paragraph(val text: String) : Block()
        data class Bullets(val items: List<String>) : Block()
        data class Numbered(val start: Int, val items: List<String>) : Block()
        data class Quote(val text: String) : Block()

        /** [language] is the fence's tag, if it looks like one; [text] is the body as written. */
        data class Code(val language: String?, val text: String) : Block()

        data class Table(val header: List<String>, val rows: List<List<String>>) : Block()

        /**
         * A picture alone on its line. [words] describe it, [url] is the
         * https image address, and [link] is the page the picture is wrapped
         * in, if there is one and it passes [safeLink].
         */
        data class Picture(val words: String, val url: String, val link: String?) : Block()

        object Rule : Block()
    }

    /** One inline run. Links carry their target; everything else is decoration only. */
    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val link: String? = null,
        /**
         * A bare URL written out in the text: [text] is its shortened form
         * ([shortened]) and [link] the full address.
         */
        val bare: Boolean = false,
    )

    // Inline runs. Groups: 1 = bold (**...**), 2 = code (`...`), 3/4 =
    // picture (![words](url)), 5/6 = link ([words](url)), 7 = italic (*...*),
    // 8 = italic (_..._), 9 = bare http(s) URL. A bare URL right after a word
    // character, `/` or `@` is left as words, and emphasis markers inside
    // words (snake_case, 2*3*4) stay literal.
    private val INLINE = Regex(
        """\*\*(.+?)\*\*|`([^`]+)`|!\[([^\]]*)]\(([^)\s]*)(?:\s+"[^"]*")?\)|\[([^\]]+)]\(([^)\s]*)(?:\s+"[^"]*")?\)|(?<![\w*])\*(?=\S)(.+?)(?<=\S)\*(?![\w*])|(?<!\w)_(?=\S)(.+?)(?<=\S)_(?!\w)|(?<![\w/@])((?:[hH][tT][tT][pP][sS]?)://[^\s<>()\[\]"]+[^\s<>()\[\]".,;:!?'])""",
    )

    // A picture line either way: `![words](url)`, or `[![words](url)](page)`,
    // a picture wrapped in its own link. The image URL must be https.
    private val PICTURE = Regex(
        """^!\[([^\]]*)]\((https://[^)\s]+)(?:\s+"[^"]*")?\)$|^\[!\[([^\]]*)]\((https://[^)\s]+)(?:\s+"[^"]*")?\)]\(([^)\s]+)\)$""",
    )

    /** Input beyond this many characters is ignored. */
    const val MAX_CHARS = 8000
    private const val MAX_BLOCKS = 200

    // ── Links and hosts ──────────────────────────────────────────────────

    /**
     * Returns [url] unchanged if it is an http or https URL of at most 2048
     * characters with a host and no user info, else null.
     */
    fun safeLink(url: String): String? {
        // Checked before parsing, so an overlong string is never handed to URI.
        if (url.length > 2048) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "https" && scheme != "http") return null
        // For a host that URI will not parse, such as one with an underscore, host and rawUserInfo
        // both stay null, so hostOrAuthority has to read the authority itself.
        if (uri.hostOrAuthority().isNullOrEmpty() || uri.rawUserInfo != null) return null
        return url
    }

    // The host, or the authority without its port when URI leaves the host unset.
    private fun URI.hostOrAuthority(): String? {
        host?.let { return it }
        val authority = authority ?: return null
        // Without a parsed host, rawUserInfo is null even when user info is present, so an '@'
        // here is the only sign of it.
        if (authority.contains('@')) return null // user info in the authority
        // "a_b.example:8080" gives "a_b.example"; ":8080" gives null.
        return authority.substringBefore(':').ifEmpty { null }
    }

    /**
     * The URL's host, lower-cased and IDN-encoded, without trailing dots or a
     * leading "www.", or null when there is none.
     */
    fun host(url: String): String? {
        val raw = runCatching { URI(url) }.getOrDefault(null)?.hostOrAuthority()
            ?: return null
        val ascii = raw.lowercase().trimEnd('.')
            .runCatching { IDN.toASCII(this) }.getOrNull() ?: return null
        val name = ascii.removePrefix("www.")
        return name.ifEmpty { null }
    }

    /** A URL without its scheme, "www." and trailing slashes, cut to 40 characters with an ellipsis. */
    fun shortened(url: String): String {
        val s = url.substringAfter("://").removePrefix("www.").trimEnd('/')
        return if (s.length <= 40) s else s.take(39) + "…"
    }

    // ── Block pass ────────────────────────────────────────────────────────

    fun blocks(source: String): List<Block> {
        val lines = source.take(MAX_CHARS).replace("\r\n", "\n").split('\n')
        val out = mutableListOf<Block>()
        val paragraph = mutableListOf<String>()
        var i = 0

        fun flush() {
            if (paragraph.isNotEmpty()) {
                // Line breaks inside a paragraph become spaces.
                out += Block.Paragraph(paragraph.joinToString(" "))
                paragraph.clear()
            }
        }

        // Lines after the MAX_BLOCKS-th block are never read.
        while (i < lines.size && out.size < MAX_BLOCKS) {
            val line = lines[i].trim()

            // Fenced code — language-tagged or not; the fence ends where it ends.
            if (line.startsWith("```") || line.startsWith("~~~")) {
                flush()
                val fence = line.take(3)
                // A tag over 20 characters, or one with other characters, gives null, and the rest
                // of the opening line is dropped.
                val lang = line.drop(3).trim().takeIf { it.isNotEmpty() && it.length <= 20 &&
                    it.all { c -> c.isLetterOrDigit() || c in "+-_#." } }
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    body += lines[i].trimEnd()
                    i++
                }
                out += Block.Code(lang, body.joinToString("\n").trimEnd('\n'))
                i++ // past the closing fence (or past the end — never loops)
                continue
            }

            when {
                line.isEmpty() -> flush()
                // Checked before BULLET, so "---" and "***" are rules, not one-item lists.
                RULE.matches(line) -> { flush(); out += Block.Rule }
                // Alone on its line → a picture block — `![words](url)`, or
                // that same picture wrapped in its own link
                // (`[![words](url)](page)`). Inline next to words it stays a span.
                PICTURE.matches(line) -> {
                    flush()
                    // Both alternatives are anchored, so find returns the same match that matches
                    // accepted.
                    val m = PICTURE.find(line)!!.groupValues
                    // Group 2 is filled only by the bare-picture form, and only with a non-empty
                    // https URL.
                    out += if (m[2].isNotEmpty()) {
                        Block.Picture(words = m[1].trim(), url = m[2], link = null)
                    } else {
                        // The wrapping link is checked with the same gate as plain links.
                        Block.Picture(words = m[3].trim(), url = m[4], link = safeLink(m[5]))
                    }
                }
                HEADING.matches(line) -> { flush(); val m = HEADING.find(line)!!; out += Block.Heading(m.groupValues[1].length, m.groupValues[2]) }
                BULLET.matches(line) -> {
                    flush()
                    val items = mutableListOf<String>()
                    // Any mix of -, * and + markers continues the same list, and a blank line ends
                    // it.
                    while (i < lines.size && BULLET.matches(lines[i].trim())) {
                        items += BULLET.find(lines[i].trim())!!.groupValues[1]
                        i++
                    }
                    out += Block.Bullets(items)
                    continue // i already past the run
                }
                NUMBER.matches(line) -> {
                    flush()
                    // Only the first item's number is kept, and later items count on from it, so
                    // "3." then "7." reads as 3 and 4. At most three digits, so toInt cannot
                    // overflow.
                    val start = NUMBER.find(line)!!.groupValues[1].toInt()
                    val items = mutableListOf<String>()
                    while (i < lines.size && NUMBER.matches(lines[i].trim())) {
                        items += NUMBER.find(lines[i].trim())!!.groupValues[2]
                        i++
                    }
                    out += Block.Numbered(start, items)
                    continue
                }
                line.startsWith(">") -> {
                    flush()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size && lines[i].trim().startsWith(">")) {
                        quoted += lines[i].trim().removePrefix(">").trim()
                        i++
                    }
                    // Blank ">" lines are dropped and the rest are joined with spaces.
                    out += Block.Quote(quoted.filter { it.isNotEmpty() }.joinToString(" "))
                    continue
                }
                // A pipe table: a header row FOLLOWED by the |---|---| rule.
                line.startsWith("|") && i + 1 < lines.size && TABLE_RULE.matches(lines[i + 1].trim()) -> {
                    flush()
                    val header = cells(line)
                    val rows = mutableListOf<List<String>>()
                    // Skips both the header and its rule line.
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|") && rows.size < MAX_ROWS) {
                        // Pad or cut to the header's width, so a ragged row
                        // never shifts a column.
                        val row = cells(lines[i].trim())
                        // With a 3-column header, ["a"] becomes ["a", "", ""] and a 5-cell row
                        // keeps its first 3 cells.
                        rows += (row + List(maxOf(0, header.size - row.size)) { "" }).take(header.size)
                        i++
                    }
                    out += Block.Table(header, rows)
                    continue
                }
                else -> paragraph += line
            }
            i++
        }
        flush()
        return out
    }

    private fun cells(line: String): List<String> =
        line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }.take(MAX_COLUMNS)

    private const val MAX_ROWS = 40
    private const val MAX_COLUMNS = 6

    // ── Inline pass ───────────────────────────────────────────────────────

    /** Inline runs of one line: bold, italic, code, links and bare URLs; everything else is literal. */
    fun spans(text: String): List<Span> {
        val out = mutableListOf<Span>()
        var at = 0
        INLINE.findAll(text).forEach { m ->
            if (m.range.first > at) out += Span(text.substring(at, m.range.first))
            out += when {
                // An unmatched group reads as "", so each branch tests the group only its own
                // alternative fills. Bold, code, link words and italic groups can never be empty,
                // but picture words can, which is why pictures are told apart by the "![" prefix
                // instead.
                m.groupValues[1].isNotEmpty() -> Span(m.groupValues[1], bold = true)
                m.groupValues[2].isNotEmpty() -> Span(m.groupValues[2], code = true)
                // An inline picture reads as its words, linking to the checked
                // image URL; without words it falls back to the host, then to
                // "A picture".
                m.value.startsWith("![") -> {
                    // Unlike a picture block, an inline picture also accepts an http URL here. If
                    // the check fails, the words show without a link.
                    val link = safeLink(m.groupValues[4])
                    val words = m.groupValues[3].trim().ifEmpty { link?.let { host(it) } ?: "A picture" }
                    Span(words, link = link)
                }
                // An unsafe target keeps the words and drops only the link.
                m.groupValues[5].isNotEmpty() -> Span(m.groupValues[5], link = safeLink(m.groupValues[6]))
                // A bare URL is a typed-out link. A failed check degrades to
                // literal text, never a missing piece.
                m.groupValues[7].isEmpty() && m.groupValues[8].isEmpty() -> {
                    val link = safeLink(m.groupValues[9])
                    if (link != null) Span(shortened(link), link = link, bare = true)
                    else Span(m.groupValues[9])
                }
                else -> Span(m.groupValues[7].ifEmpty { m.groupValues[8] }, italic = true)
            }
            // range.last is inclusive.
            at = m.range.last + 1
        }
        if (at < text.length) out += Span(text.substring(at))
        return out
    }

    /**
     * The text flattened to plain lines, without markup: bullets become
     * "• ", numbered items keep their numbers, table cells are joined by " · ".
     */
    fun plain(source: String): String = blocks(source).joinToString("\n") { block ->
        when (block) {
            is Block.Heading -> plainWords(block.text)
            is Block.Paragraph -> plainWords(block.text)
            is Block.Bullets -> block.items.joinToString("\n") { "• " + plainWords(it) }
            is Block.Numbered -> block.items.withIndex().joinToString("\n") { (n, it) -> "${block.start + n}. " + plainWords(it) }
            is Block.Quote -> plainWords(block.text)
            is Block.Code -> block.text
            is Block.Table -> (listOf(block.header) + block.rows).joinToString("\n") { it.joinToString(" · ") { cell -> plainWords(cell) } }
            // Pictures and rules have no plain text.
            is Block.Picture -> ""
            // An empty entry still leaves its own blank line in the joined output.
            Block.Rule -> ""
        }
    }

    private fun plainWords(s: String): String = spans(s).joinToString("") { it.text }

    private val HEADING = Regex("^(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$")
    private val RULE = Regex("^(-{3,}|\\*{3,}|_{3,})$")
    private val BULLET = Regex("^[-*+]\\s+(.*)$")
    private val NUMBER = Regex("^(\\d{1,3})[.)]\\s+(.*)$")
    private val TABLE_RULE = Regex("^\\|?\\s*:?-{2,}:?\\s*(\\|\\s*:?-{2,}:?\\s*)*\\|?$")
}
