package ai.quatalia.client

/** One access level as the daemon sends it: its name, title, line and upgrade words. */
data class Level(val name: String, val title: String, val line: String, val words: String)
