/*
 * Checks the chat's markdown reader. blocks splits source into block-level pieces, and spans
 * splits one line into styled runs whose links must pass safeLink. plain, host and shortened turn
 * markdown and URLs into short display text. Link targets are checked at every level, so a refused
 * target drops only its link and keeps its text or picture.
 */
package ai.quatalia.client

import ai.quatalia.client.Markdown.Block
import ai.quatalia.client.Markdown.Span
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MarkdownTest {
    @Test
    fun `the chat's markdown reads into blocks`() {
        // Closing hashes are stripped from the heading and wrapped lines join with a space. The -
        // and * bullets merge into one list, and the numbered list keeps its first number, 3, even
        // though the next line says 7.
        val source = """
            ## Plan ##
            First line
            goes on.

            ---
            - one
            * two
            3. three
            7. four
            > said
            >
            > more
            ```kotlin
            val x = 1
            ```
            | a | b | c |
            |---|:--:|---|
            | 1 |
            ![cat](https://cats.example/c.png)
            [![dog](https://dogs.example/d.png)](javascript:void)
        """.trimIndent()
        // The blank > line joins the quote with a space. The table's short row is padded to three
        // cells and its alignment row is dropped. A picture wrapped in a link with a refused
        // target keeps its image and loses the link.
        assertEquals(listOf(
            Block.Heading(2, "Plan"), Block.Paragraph("First line goes on."), Block.Rule,
            Block.Bullets(listOf("one", "two")), Block.Numbered(3, listOf("three", "four")), Block.Quote("said more"),
            Block.Code("kotlin", "val x = 1"), Block.Table(listOf("a", "b", "c"), listOf(listOf("1", "", ""))),
            Block.Picture("cat", "https://cats.example/c.png", null), Block.Picture("dog", "https://dogs.example/d.png", null),
        ), Markdown.blocks(source))
        // A tilde fence whose info text is not a single word gives no language, and an unclosed
        // fence still yields a code block that runs to the end.
        assertEquals(listOf(Block.Code(null, "open")), Markdown.blocks("~~~ not a tag!\nopen"))
    }

    @Test
    fun `inline runs keep their links checked`() {
        // Bold, italic, code and checked links become separate runs, while a link with a refused
        // scheme stays plain text. A bare URL is linked with the trailing period left outside and
        // its label cut with an ellipsis. Underscores and asterisks inside words stay literal.
        assertEquals(listOf(
            Span("a "), Span("b", bold = true), Span(" "), Span("c", italic = true), Span(" "), Span("d", code = true),
            Span(" "), Span("site", link = "https://x.example/p"), Span(" "), Span("bad"), Span(" see "),
            Span("docs.example/very/long/path/that/goes/o…", link = "https://docs.example/very/long/path/that/goes/on/and/on",
                bare = true), Span(". snake_case_name 2*3*4"),
        ), Markdown.spans("a **b** _c_ `d` [site](https://x.example/p) [bad](javascript:x) see " +
            "https://docs.example/very/long/path/that/goes/on/and/on. snake_case_name 2*3*4"))
        // An image with empty alt text becomes a link whose label is the URL's host.
        assertEquals(listOf(Span("pics.example", link = "http://pics.example/a.png")), Markdown.spans("![](http://pics.example/a.png)"))
    }

    @Test
    fun `plain text, links and hosts`() {
        // plain drops the markers and turns bullets into • and table cells into text joined by ·.
        // It skips the alignment row, and the *** rule leaves an empty line.
        assertEquals("Title\n• one\n2. two\na · b\n\nx", Markdown.plain("# Title\n- **one**\n2. two\n|a|b|\n|--|--|\n\n***\nx"))
        // safeLink accepts an underscore in the host and an explicit port. It refuses user info,
        // non-web schemes and an overlong link.
        assertEquals("https://a_b.example:8080/x", Markdown.safeLink("https://a_b.example:8080/x"))
        assertNull(Markdown.safeLink("https://user@x.example/"))
        assertNull(Markdown.safeLink("ftp://x.example/"))
        assertNull(Markdown.safeLink("https://x.example/" + "a".repeat(2048)))
        // host lowercases the name, drops www and the trailing dot, and converts a Unicode name to
        // its punycode form. Text that is not a URL gives null.
        assertEquals("xn--bcher-kva.example", Markdown.host("https://www.Bücher.example./x"))
        assertNull(Markdown.host("not a url"))
        // shortened drops the scheme, www and the trailing slash.
        assertEquals("example.com/a", Markdown.shortened("https://www.example.com/a/"))
    }
}
