package nl.talrovio.nowindcompanion.ui

import nl.talrovio.nowindcompanion.NowindApp

/** Per-image DOS 2.0 setting; the value may be null. */
internal suspend fun setImageDos2(app: NowindApp, name: String, enable: Boolean?) {
    // A null value is passed through as-is, not turned into true or false.
    app.settings.setImageDos2(name, enable)
}
