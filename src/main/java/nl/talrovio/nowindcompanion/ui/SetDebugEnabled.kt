/*
 * Hands the debug flag to app settings and needs a coroutine caller.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp

internal suspend fun setDebugEnabled(app: NowindApp, enabled: Boolean) {
    app.settings.setDebugEnabled(enabled)
}
