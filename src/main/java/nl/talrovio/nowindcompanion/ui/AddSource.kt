/*
 * Suspends to add the given disk source to the app's settings.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.NowindApp

internal suspend fun addSource(app: NowindApp, source: DiskSource) {
    app.settings.addSource(source)
}
