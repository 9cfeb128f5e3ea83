/*
 * Holds the string keys that name navigation destinations, one constant for each destination.
 */
package nl.talrovio.nowindcompanion.ui

/** Navigation routes. */
object Routes {
    const val MENU = "menu"
    const val BROWSE = "browse"
    const val SETTINGS = "settings"
    const val NOWIND = "nowind"
    const val FIRMWARE = "firmware"
    const val DEBUG = "debug"
}
