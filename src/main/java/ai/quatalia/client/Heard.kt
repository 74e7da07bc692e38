package ai.quatalia.client

/** result of transcribing recorded audio. */
data class Heard(val transcript: String, val audioMs: Long, val transcribeMs: Long)
