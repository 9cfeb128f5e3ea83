package nl.talrovio.nowindcompanion

/**
 * Maximum number of messages retained.
 * Beyond this count the oldest messages are discarded.
 */
const val MAX_MESSAGES = 1_000
