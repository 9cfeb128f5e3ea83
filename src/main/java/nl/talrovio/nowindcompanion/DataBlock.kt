package nl.talrovio.nowindcompanion

/**
 * One block that ReadOperation sends: its data, the address it goes to, fast or slow, and the
 * marker that frames it and that the MSX echoes back.
 */
class DataBlock(val data: List<Int>, val transferAddress: Int, val fast: Boolean) {
    val marker = nextMarker()
    var retries = 0

    private companion object {
        var lastMarker = 0

        /** Markers count up, so the echo of another block does not pass for this one. */
        fun nextMarker(): Int {
            lastMarker = (lastMarker + 1) and 0xFF
            return lastMarker
        }
    }
}
