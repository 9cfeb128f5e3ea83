package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp

/**
 * Stores the chosen firmware source in the app settings.
 */
internal suspend fun setFirmwareSource(app: NowindApp, source: String) {
    // The string is passed on unchanged, with no check on its value here.
    app.settings.setFirmwareSource(source)
}
