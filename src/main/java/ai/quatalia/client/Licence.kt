package ai.quatalia.client

/**
 * a software licence a component ships under. [text] is null where only
 * the name and a link are known.
 */
data class Licence(val name: String, val url: String?, val text: String?)
