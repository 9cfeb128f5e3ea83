package nl.talrovio.nowindcompanion

import java.io.IOException

/** Raised when the MSX does not answer in Flash Writer Mode. */
class NoFlashWriterException : IOException(
    "The MSX does not answer. Is it in Nowind Flash Writer Mode (red screen)?"
)
