/*
 * Writes debug messages to standard output and errors to the Android log, only while enabled is
 * true.
 */
package nl.talrovio.nowindcompanion

import android.util.Log

object Debug {
    @Volatile
    var enabled: Boolean = false

    fun log(message: String) {
        if (enabled) println(message)
    }

    fun error(message: String) {
        if (enabled) Log.e("Nowind", message)
    }
}
