package nl.talrovio.nowindcompanion

/**
 * What the interface is, as far as its USB facts tell; the label is shown on the status screen.
 */
enum class DetectedNowindVersion(private val label: String) {
    None("None"),
    V1("Nowind V1"),
    V2("Nowind V2 (Sunrise)");

    override fun toString() = label

    companion object {
        /** V2 when the USB description names it, V1 otherwise. */
        fun fromDescription(description: String) = if (description.contains("V2", ignoreCase = true)) V2 else V1
    }
}
