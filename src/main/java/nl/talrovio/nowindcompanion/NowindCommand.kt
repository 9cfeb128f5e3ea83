package nl.talrovio.nowindcompanion

/**
 * The commands the MSX sends; value is the command byte of the frame (see FTDIClient.kt).
 */
enum class NowindCommand(val value: Int) {
    DSKIO(0x80),
    DRIVES(0x81),
    INIHRD(0x82),
    GETDOSVERSION(0x83),
    STDOUT(0x84),
    AUXOUT(0x85),
    CHANGEIMAGE(0x86),
    API(0x87),
    DEVICEOPEN(0x88),
    DEVICECLOSE(0x89),
    DEVICEREAD(0x8A),
    DEVICEWRITE(0x8B),
}
