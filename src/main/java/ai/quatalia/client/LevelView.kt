package ai.quatalia.client

/**
 * What the phone shows of the levels: the chosen one, the usual one and
 * the levels the daemon sent.
 */
data class LevelView(
    val level: String,
    val usual: String,
    val settled: Boolean,
    val levels: List<Level>,
    /** A service exists to start its computer again. */
    val keeper: Boolean = true,
) {
    /**
     * First row with that name, or null when none was sent.
     */
    fun of(name: String): Level? = levels.firstOrNull { it.name == name }
    /**
     * Never null when built by Levels.of, which drops any view whose level names no row.
     */
    val chosen: Level?
        get() = of(level)
    /** Whether the named level is above the chosen one. */
    fun higher(name: String): Boolean = Levels.NAMES.indexOf(name) > Levels.NAMES.indexOf(level)
    /** The digest of a higher level's words; null for the chosen level or below. */
    fun shown(name: String): String? = of(name)?.takeIf { higher(name) }?.words?.let(Presentation::wordsDigest)
}
