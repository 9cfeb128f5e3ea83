/*
 * Holds one command's register values, each 16-bit pair as an Int, plus a command code. The byte
 * getters split each pair through getHigh and getLow. toString and toEnum resolve the code through
 * toCommandEnum, and toString prints "unknown" when no enum matches.
 */
package nl.talrovio.nowindcompanion

class Command(
    val bc: Int,
    val de: Int,
    val hl: Int,
    val f: Int,
    val a: Int,
    val cmd: Int) {

    override fun toString(): String {
        val nowindCommand = toEnum()
        var cmdName = "unknown"
        if (nowindCommand != null)
            cmdName = nowindCommand.name
        return String.format("$cmdName (%H) BC=%04X, DE=%04X, HL=%04X, F=%X, A=%X",
            cmd, bc, de, hl, f, a);
    }

/**
 * Dividing by 256 drops the low byte, and the mask keeps 8 bits, so 0x1234 gives 0x12.
 */
private fun getHigh(value: Int): Int {
    return (value / 256) and 0xff
}

    private fun getLow(value: Int): Int {
        return (value) and 0xff
    }

   val  b get() = getHigh(bc)

   val c  get() = getLow(bc)

   val d  get() = getHigh(de)

   val e get() = getLow(de)

   val h get() = getHigh(hl)

   val l  get() = getLow(hl)



    fun toEnum(): NowindCommand? {
        return cmd.toCommandEnum()
    }

    /**
     * When c is below 128, it supplies bits 16 and up. For example, c=1 and de=0x0200 give
     * 0x10200. Otherwise, only de is used.
     */
    fun getStartSector() : Int {
        if (c < 128)
            return de + (c shl 16)
        return de
    }

    fun getDestinationAddress() : Int {
        return hl
    }

}
