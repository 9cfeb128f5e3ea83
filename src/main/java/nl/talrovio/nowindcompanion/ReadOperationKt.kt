package nl.talrovio.nowindcompanion

/**
 * 0x8000; a transfer is split at this address.
 */
const val TWOBANKLIMIT = 1 shl 15
/**
 * One more failure than this on a block aborts the transfer.
 */
const val MAX_BLOCK_RETRIES = 10
