/*
 * Opens a named file for reading, or for writing with optional append; either call may return
 * null.
 */
package nl.talrovio.nowindcompanion

import java.io.InputStream
import java.io.OutputStream

interface DeviceFiles {
    fun openRead(name: String): InputStream?
    fun openWrite(name: String, append: Boolean): OutputStream?
}
