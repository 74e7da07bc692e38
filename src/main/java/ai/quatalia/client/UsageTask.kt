package ai.quatalia.client

/** One task's spend, tagged with its lane. */
data class UsageTask(
    val missionId: String,
    val atMs: Long,
    val lane: String,
    val routine: Boolean,
    val brain: String,
    val model: String,
    val costUsd: Double,
    val pricing: String,
    val title: String?,
)
