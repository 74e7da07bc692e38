package ai.quatalia.client

import java.util.Locale

/** A skill the companion can read: its name, its line and when it last changed, if known. */
class Skill(val name: String, val line: String, val changedMs: Long? = null) {
    val title: String
        get() {
            // "pdf-tools" becomes "Pdf tools". Locale.ROOT keeps the capital independent of the
            // device locale.
            val spaced = name.replace('-', ' ').trim()
            return spaced.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
}
