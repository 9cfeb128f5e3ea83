/*
 * Keeps the rows of the last version check, verify and update, and prints them as a text report.
 */
package nl.talrovio.nowindcompanion

data class FirmwareCache(
    val version: List<Pair<String, String>>? = null,
    val verify: List<Pair<String, String>>? = null,
    val written: List<Pair<String, String>>? = null,
) {
    /**
     * Skips null sections and puts a blank line between the rest, e.g. "Last verify\n  Result:
     * equal".
     */
    fun toReport(): String = listOf(
        "Interface version" to version,
        "Last verify" to verify,
        "Last firmware update" to written,
    )
        .filter { (_, rows) -> rows != null }
        .joinToString("\n\n") { (label, rows) ->
            "$label\n" + rows!!.joinToString("\n") { (key, value) -> "  $key: $value" }
        }
}
