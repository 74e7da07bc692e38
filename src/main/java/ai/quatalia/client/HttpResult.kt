package ai.quatalia.client

/** plain HTTP response: status and the body's text. */
data class HttpResult(val status: Int, val body: String)
