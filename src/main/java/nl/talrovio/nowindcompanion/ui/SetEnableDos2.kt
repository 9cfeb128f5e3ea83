/*
 * Hands the DOS 2 flag, which is not tied to any image, to settings.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp

internal suspend fun setEnableDos2(app: NowindApp, enabled: Boolean) {
    app.settings.setEnableDos2(enabled)
}
