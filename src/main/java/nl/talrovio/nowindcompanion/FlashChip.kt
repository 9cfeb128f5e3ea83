package nl.talrovio.nowindcompanion

/**
 * A flash chip, as reported by the flash writer on its chip ID command, identified by its
 * manufacturer and device codes.
 */
data class FlashChip(val manufacturer: Int, val device: Int) {

    // [name, size, supported interface versions]
    private val known: Triple<String, String, String>? = when (manufacturer to device) {
        0x01 to 0xA4 -> Triple("AMD AM29F040", "512 KB", "V1")
        0x20 to 0xAC -> Triple("ST M29F032-D", "4 MB", "V2 (Sunrise)")
        else -> null
    }

    /**
     * Any code pair not matched above reports "unknown" for name, size and interface version.
     */
    val name get() = known?.first ?: "unknown"
    val size get() = known?.second ?: "unknown"
    val interfaceVersion get() = known?.third ?: "unknown"

    /**
     * Two uppercase hex digits each, e.g. "manufacturer 0x20, device 0xAC".
     */
    val ids get() = "manufacturer 0x%02X, device 0x%02X".format(manufacturer, device)
}
