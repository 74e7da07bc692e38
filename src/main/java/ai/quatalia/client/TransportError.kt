package ai.quatalia.client

// A transport failure identified by its error code, which is also the message.
class TransportError(val code: String, cause: Throwable? = null) : Exception(code, cause)
