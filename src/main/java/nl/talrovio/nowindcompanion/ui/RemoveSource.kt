/*
 * Removes a disk source from settings by passing just its url.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.NowindApp

internal suspend fun removeSource(app: NowindApp, source: DiskSource) {
    app.settings.removeSource(source.url)
}
