/*
 * Forwards a name and its working flag to the app's settings.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp

internal suspend fun setWorking(app: NowindApp, name: String, working: Boolean) {
    app.settings.setWorking(name, working)
}
