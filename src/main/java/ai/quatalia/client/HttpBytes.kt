package ai.quatalia.client

/** plain HTTP response, the bytes untouched. */
class HttpBytes(val status: Int, val bytes: ByteArray, val headers: List<Pair<String, String>> = emptyList())
