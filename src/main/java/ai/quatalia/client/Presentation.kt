package ai.quatalia.client

/** What the app shows of the daemon's text: digests of what was shown, and the inbox notices. */
object Presentation {
    /** An inbox notice: its sequence number, when it was made, its title and whether it is left unannounced. */
    data class Notice(val seq: Long, val createdMs: Long, val title: String, val starting: Boolean, val quiet: Boolean)

    /** The lowercase hex SHA-256 of the text's UTF-8 bytes. */
    fun sha256Hex(text: String): String = SpkiPinTrustManager.sha256Hex(text.toByteArray(Charsets.UTF_8))

    /** The digest of a level's upgrade words, as the daemon checks what was shown. */
    fun wordsDigest(words: String): String = sha256Hex(words)

    /** The title a notice is announced with. */
    fun noticeTitle(notice: Notice): String = notice.title
}
