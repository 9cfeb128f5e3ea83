package nl.talrovio.nowindcompanion

const val API_NOWMAP = 0
const val HARDCODED_READ_DATABLOCK_SIZE = 128
const val NUMBER_OF_DRIVES = 1

internal val quietCommands = setOf(
    NowindCommand.DSKIO, NowindCommand.STDOUT, NowindCommand.AUXOUT,
    NowindCommand.DEVICEWRITE, NowindCommand.DEVICEREAD,
)

/** Text between the first and last double quote; empty when there is only one. */
fun stripQuotes(text: String): String {
    val begin = text.indexOf('"')
    if (begin < 0) return text
    val end = text.lastIndexOf('"')
    if (begin == end) return ""
    return text.substring(begin + 1, end)
}

/** Output of the NOWMAP command: the drive map, or a usage error for the given arguments. */
fun nowMap(arguments: String, driveOffset: Int, hostedDisk: String?): String {
    val sb = StringBuilder("Nowind Map v1.2\r\n")
    var drivechar = 'A'
    repeat(driveOffset) { sb.append("Drive $drivechar" + ""); drivechar += 1 }

    sb.append("Drive $drivechar, driveId ${API_NOWMAP} (${hostedDisk ?: "no disk"})\r\n")
    sb.append("\r\n")

    val args = arguments.uppercase().split(*charArrayOf()).filter { !it.isEmpty() }
    if (args.contains("")) return sb.toString()

    val realargs = args.filter { !it.startsWith("/") }
    if (realargs.size != 2) return "error: no 2 arguments found\r\nusage: nowmap <drive_id> <partition> [/Nx] [/L]\r\n"

    val driveId = realargs[0].toIntOrNull()
    if (driveId != null && driveId in 0..<NUMBER_OF_DRIVES) {
        return "error: drive is not a hdd!\r\nusage: nowmap <drive_id> <partition> [/Nx] [/L]\r\n"
    }
    return "error: drive_id invalid!\r\nusage: nowmap <drive_id> <partition> [/Nx] [/L]\r\n"
}

/** DOS 2 only when it is enabled and the MSX is at least an MSX2. */
fun dosVersionFor(msxIdByte: Int, enableDos2: Boolean): Int =
    if (enableDos2 && msxIdByte >= MsxVersion.Two.value) 2 else 1
