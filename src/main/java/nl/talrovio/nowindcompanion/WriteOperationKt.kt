package nl.talrovio.nowindcompanion

/**
 * Upper bound per DATA_AHEAD request; chunks can be shorter at the 0x8000 boundary.
 */
const val WRITE_CHUNK_SIZE = 240

internal const val WRITE_SEQUENCE_NUMBER = 0xAA

// Bij de 11e mislukking breekt de schrijfactie af.
internal const val MAX_CHUNK_RETRIES = 10
