/*
 * Forwards a default-source name together with its kind to the app's settings.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp
import nl.talrovio.nowindcompanion.SourceKind

internal suspend fun setDefaultSource(app: NowindApp, name: String, kind: SourceKind) {
    app.settings.setDefaultSource(name, kind)
}
