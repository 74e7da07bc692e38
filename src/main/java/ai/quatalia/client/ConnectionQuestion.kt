package ai.quatalia.client

// A question with its choices. no/yes prefer the "_ONCE" choices and fall back
// to the first denying/allowing one; more holds everything else.
data class ConnectionQuestion(
    val by: String,
    val message: String,
    val title: String,
    val choices: List<ConnectionChoice>
) {
    /**
     * Throws NoSuchElementException when no choice denies; a denying "_ONCE" choice wins even if
     * another denial comes first.
     */
    val no: ConnectionChoice
        get() = choices.firstOrNull { !it.allows && it.id.endsWith("_ONCE") } ?: choices.first { !it.allows }
    /**
     * Likewise throws when no choice allows.
     */
    val yes: ConnectionChoice
        get() = choices.firstOrNull { it.allows && it.id.endsWith("_ONCE") } ?: choices.first { it.allows }
    val more: List<ConnectionChoice>
        get() = choices.filter { it != no && it != yes }
    val sideBySide: Boolean
        get() = no.name.length <= 14 && yes.name.length <= 14
}
