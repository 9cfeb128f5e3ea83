package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.EraseMethod
import nl.talrovio.nowindcompanion.NowindApp

/**
 * Stores the chosen firmware erase method in the app settings.
 */
internal suspend fun setFirmwareErase(app: NowindApp, method: EraseMethod) {
    // This is suspending, so call it from a coroutine, not directly during composition.
    app.settings.setFirmwareErase(method)
}
