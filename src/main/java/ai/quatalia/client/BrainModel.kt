package ai.quatalia.client

// A model with its id, display name, optional description and its efforts.
data class BrainModel(
    val id: String,
    val name: String,
    val about: String?,
    val efforts: List<String>,
)
