package nl.talrovio.nowindcompanion

/**
 * Null shows a dash; String.format uses the default locale, so the decimal separator can be a
 * comma.
 */
fun formatSpeed(kbPerSecond: Double?): String =
    kbPerSecond?.let { "%.1f KB/s".format(it) } ?: "–"
