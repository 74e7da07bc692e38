package ai.quatalia.client

/** One choice a connection's question offers: its id (ALLOW… or DENY…) and the name shown. */
data class ConnectionChoice(val id: String, val name: String) {
    /** True for the ALLOW ids, false for the DENY ones. */
    val allows: Boolean get() = id.startsWith("ALLOW")
}
