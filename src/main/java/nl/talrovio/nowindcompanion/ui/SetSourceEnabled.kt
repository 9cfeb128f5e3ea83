/*
 * Enables or disables one disk source by handing the whole source object to settings.
 */
package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.NowindApp

/** Enable/disable a disk source. */
internal suspend fun setSourceEnabled(app: NowindApp, source: DiskSource, enabled: Boolean) {
    app.settings.setSourceEnabled(source, enabled)
}
