package ai.quatalia.client

/**
 * One inference provider as the daemon reports it. `hasKey` is only a
 * presence flag; no credential is held here.
 *
 * @property configured the daemon can reach it now.
 * @property hasKey an API key is saved for it.
 */
data class BrainProvider(
    val id: String,
    val name: String,
    val configured: Boolean,
    val active: Boolean,
    val hasKey: Boolean,
    val defaultModel: String?,
    /** Saved endpoint address, shown by host on the `local` row. */
    val baseUrl: String?,
) {
    /**
     * Only the `local` id counts as local. Its [line] shows the saved endpoint's host, or just
     * "runs offline" when no [baseUrl] is saved.
     */
    val local: Boolean get() = id == "local"

    /** Section title, picked by id ([BrainView.brainTitle]). */
    val title: String get() = BrainView.brainTitle(id)

    /**
     * Row line: the plan or key a provider takes, or the endpoint's host
     * for `local`. Client-composed, not daemon text.
     */
    val line: String get() = when (id) {
        "codex" -> "Plus or Pro · uses your plan"
        "claude" -> "Pro or Max, or an Anthropic key"
        "local" -> listOfNotNull(baseUrl?.let { Markdown.host(it) }, "runs offline").joinToString(" · ")
        // Any other provider id.
        else -> "API key · pay as you go"
    }
}
