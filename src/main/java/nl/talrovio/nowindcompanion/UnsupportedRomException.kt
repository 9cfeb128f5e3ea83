/*
 * Declares an IOException subtype that carries only a message.
 */
package nl.talrovio.nowindcompanion

import java.io.IOException

class UnsupportedRomException(message: String) : IOException(message)
