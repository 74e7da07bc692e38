package ai.quatalia.client

// A mail draft and its hold state, with a hash of exactly what was shown.
data class MailDraft(
    val draftId: String,
    val from: String,
    val to: List<String>,
    val subject: String,
    val text: String,
    val reply: Boolean,
    val state: String,
    val code: String?,
    val expiresMs: Long,
    val sentMs: Long?
) {
    /**
     * Recomputed on every read from sender, recipients, subject and text only; state and code
     * never change it.
     */
    val shownSha256 get() = Outbox.shown(from, to, subject, text)

    val waiting get() = state == "waiting"
}
