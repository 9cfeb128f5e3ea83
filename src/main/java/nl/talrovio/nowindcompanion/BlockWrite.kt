/*
 * Names the integer status codes for block writes; the last two are 0xfe and 0xff.
 */
package nl.talrovio.nowindcompanion

enum class BlockWrite(val value: Int) {
    DATA_AHEAD(0), ERROR(1), MORE_DATA_FOR_PAGE23(0xfe),DONE(0xff);
}
