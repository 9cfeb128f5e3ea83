/*
 * Names the integer status codes for block reads: 0 to 3, plus ERROR at 0x80.
 */
package nl.talrovio.nowindcompanion

enum class BlockRead(val value: Int) {
    EXIT_MORE_DATA_AHEAD(0),
    FASTTRANSFER(1),
    SLOWTRANSFER(2),
    EXIT(3),
    ERROR(0x80);

}
