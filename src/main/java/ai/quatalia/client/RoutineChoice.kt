package ai.quatalia.client

/**
 * The brain, model and optional effort chosen for a routine.
 */
data class RoutineChoice(val brain: String, val model: String, val effort: String?)
