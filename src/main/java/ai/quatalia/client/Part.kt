/*
 * Records a part with an optional version and its licences.
 */
package ai.quatalia.client

data class Part(val name: String, val version: String?, val licences: List<Licence>) {
    /**
     * Licence names "A" and "B" give "A or B"; no licences give "".
     */
    val licenceLine: String get() = licences.joinToString(" or ") { it.name }
}
