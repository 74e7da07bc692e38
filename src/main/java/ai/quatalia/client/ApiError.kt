package ai.quatalia.client

/**
 * A failed call to the server: the status of the reply and the error code it named.
 */
internal class ApiError(val status: Int, val code: String) : Exception(code)
