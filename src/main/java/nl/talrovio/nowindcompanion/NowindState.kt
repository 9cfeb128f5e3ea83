package nl.talrovio.nowindcompanion

/** Returns the MsxVersion enum matching the raw value, or null if not found. */
fun Int.toMsxVersionEnum(): MsxVersion? = MsxVersion.entries.firstOrNull { it.value == this }

/** Returns the NowindCommand enum matching the raw value, or null if not found. */
fun Int.toCommandEnum(): NowindCommand? = NowindCommand.entries.firstOrNull { it.value == this }
