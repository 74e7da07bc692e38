/*
 * Feeds hand-built answer and view JSON to Document, Picture, Preview and Sent and checks what
 * each keeps and how it words sizes, sources and file types. The doc helper builds one document
 * object, so each case differs only in its id, type, version and spliced extra fields. The tests
 * share no mutable state.
 */
package ai.quatalia.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AttachmentsTest {
    /**
     * Sixty-four characters, the length of a SHA-256 hex digest. The versions case shows that a
     * shorter digest is dropped.
     */
    private val sha = "e".repeat(64)
    /**
     * The title, size 2048 and digest are fixed. The extra text is spliced right after the digest
     * field, so it must begin with a comma.
     */
    private fun doc(id: String, type: String, extra: String = "", version: Int = 1) =
        """{"id": "$id", "title": "Plan", "version": $version, "type": "$type", "size": 2048, "sha256": "$sha" $extra}"""

    @Test
    fun `an answer's documents and their versions`() {
        val docs = Document.inAnswer(json("""{"report": {"narration": {"artifacts": [
            ${doc("doc-001", "application/pdf")}, ${doc("doc-001", "application/pdf")}, ${doc("doc-002", "Image/PNG")},
            ${doc("doc-003", "text/markdown", version = 0)}, ${doc("doc-004", "text/markdown", ", \"title\": \" \"")}]}}}"""))
        // Only doc-001 and doc-004 are kept. The repeated doc-001 appears once, doc-002 with the
        // mixed-case type is dropped, and doc-003 at version 0 is dropped.
        assertEquals(listOf("doc-001", "doc-004"), docs.map { it.id })
        assertEquals("PDF", docs[0].label)
        // 2048 bytes reads as "2 KB".
        assertEquals("2 KB", docs[0].sizeWords)
        assertTrue(docs[1].markdown && docs[1].text)
        val versions = Document.versions(json("""{"versions": [
            {"number": 1, "type": "text/plain", "size": 10, "sha256": "$sha"},
            {"number": 2, "type": "text/plain", "size": 3000000, "sha256": "$sha"},
            {"number": 3, "type": "text/plain", "sha256": "short"}]}"""), "doc-001", "Notes")
        // Versions come newest first. Number 3, with a short digest and no size, is dropped.
        assertEquals(listOf(2, 1), versions.map { it.version })
        assertEquals("Notes", versions[0].title)
        // 3,000,000 bytes divided by 1,048,576 is about 2.86, shown as "2.9 MB". Small sizes are
        // given in bytes.
        assertEquals("2.9 MB", versions[0].sizeWords)
        assertEquals("10 bytes", versions[1].sizeWords)
    }

    @Test
    fun `an answer's pictures and previews`() {
        val pictures = Picture.inAnswer(json("""{"narration": {"web_off": true, "pictures": [
            ${doc("pic-001", "image/png", ", \"url\": \"https://www.cats.example/a.png\"")},
            ${doc("pic-002", "image/png", ", \"source\": \" you \"")},
            ${doc("pic-003", "image/png", ", \"url\": \"http://cats.example/a.png\"")},
            ${doc("pic-004", "image/png", ", \"url\": \"https://cats.example/a.png\", \"source\": \"x\"")},
            ${doc("pic-005", "application/pdf", ", \"source\": \"x\"")}]}}"""))
        assertEquals(listOf("cats.example", "you"), pictures.map { it.from })
        assertTrue(Picture.webOff(json("""{"report": {"narration": {"web_off": true}}}""")))
        // web_off counts only as a JSON boolean, so the number 1 reads as false. It is found
        // either under report or at the top level.
        assertFalse(Picture.webOff(json("""{"narration": {"web_off": 1}}""")))
        assertEquals("The web is closed. ", Picture.whyNot(true))
        assertEquals("It wasn't one Quatalia could check. ", Picture.whyNot(false))
        val previews = Preview.inAnswer(json("""{"narration": {"previews": [
            {"port": 5173, "path": "/", "title": "App"}, {"port": "5173", "path": "/", "title": "Quoted"},
            {"port": 80, "path": "/", "title": "Low"}, {"port": 5173, "path": "//evil", "title": "Two slashes"},
            {"port": 5173, "path": "/a", "title": ""}]}}"""))
        // Only the first preview is kept. The quoted port, port 80, the path starting with two
        // slashes and the empty title each drop their row.
        assertEquals(listOf(Preview(5173, "/", "App")), previews)
    }

    @Test
    fun `the files the owner sent`() {
        val art = "art_" + "0".repeat(24)
        val view = json("""{"attachments": [${doc(art, "application/pdf", ", \"name\": \" Taxes.pdf \"")},
              {"id": "art_${"1".repeat(24)}", "removed": true}, ${doc("doc-000001", "application/pdf")}],
            "answer_attachments": {"q1": [${doc(art, "image/png")}]}}""")
        val sent = Sent.inMessage(view)
        // The removed attachment stays as an entry with no document, while the doc-000001 row is
        // left out.
        assertEquals(2, sent.size)
        assertEquals("Taxes.pdf", sent[0].doc?.title)
        assertNull(sent[1].doc)
        // Answer attachments are looked up by question id, and a null id gives an empty list.
        assertEquals(listOf(art), Sent.inAnswer(view, "q1").map { it.id })
        assertEquals(emptyList<Sent>(), Sent.inAnswer(view, null))
    }

    @Test
    fun `the words for sent and refused files`() {
        assertEquals("Sent a photo.", Sent.wordless(listOf("image/png")))
        assertEquals("Sent 2 files.", Sent.wordless(listOf("image/png", "application/pdf")))
        // 1,572,864 bytes is 1.5 MB and 1025 bytes is just over 1 KB. Both are shown rounded up,
        // to "2 MB" and "2 KB".
        assertEquals("big.mov is 2 MB. I can take files up to 25 MB.", Sent.tooBig("big.mov", 1_572_864))
        assertEquals("a.txt is 2 KB. I can take files up to 25 MB.", Sent.tooBig("a.txt", 1025))
        // The extension is matched without regard to case. An unknown extension such as exe gives
        // null.
        assertEquals("image/jpeg", Sent.typeOf("Photo.JPG"))
        assertEquals("text/plain", Sent.typeOf("server.log"))
        assertNull(Sent.typeOf("setup.exe"))
        // The label comes from the last extension, upper-cased. A name with no extension takes its
        // label from the type instead.
        assertEquals("GZ", Sent.label("report.tar.gz", "application/gzip"))
        assertEquals("MARK", Sent.label("README", "text/markdown"))
    }
}
