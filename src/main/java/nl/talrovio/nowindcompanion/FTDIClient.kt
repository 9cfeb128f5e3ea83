package nl.talrovio.nowindcompanion

import android.content.Context
import android.content.pm.PackageManager
import com.ftdi.j2xx.FT_Device
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    repeat(driveOffset) { sb.append("Drive $drivechar\r\n"); drivechar += 1 }

    sb.append("Drive $drivechar, driveId ${API_NOWMAP} (${hostedDisk ?: "no disk"})\r\n")
    sb.append("\r\n")

    val args = arguments.uppercase().split(' ').filter { !it.isEmpty() }
    if (args.contains("/L")) return sb.toString()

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

private const val DISK_SECTOR_SIZE = 512
private const val SEARCH_POLL_MS = 1000L
private const val COMMAND_WAIT_MS = 500L

// DSKIO error codes
private const val NOT_READY = 2
private const val RECORD_NOT_FOUND = 8

/*
 * Command frames from the MSX: the header 0xAF 0x05, then the registers C, B, E, D, L, H, F, A and
 * the command byte (NowindCommand.value), read into Command(bc, de, hl, f, a, cmd). The text of
 * CHANGEIMAGE and API follows the frame up to a 0 byte; DEVICEOPEN is followed by the 11 bytes of
 * the file name in its FCB. Answers start with ResponseQueue.addHeader (0xFF 0xAF 0x05).
 *
 * DSKIO: start sector from Command.getStartSector, B sectors, transfer address HL; the carry flag
 * (bit 0 of F) set is a write. DRIVES: answered with NUMBER_OF_DRIVES. INIHRD: the MSX boots.
 * GETDOSVERSION: A is the MSX id byte, answered with the DOS version. STDOUT, AUXOUT: A is a
 * character. API: C is the function; API_NOWMAP answers the text of nowMap, with B drives before
 * ours, ended by a 0 byte. DEVICEOPEN, DEVICEREAD, DEVICEWRITE, DEVICECLOSE: the NOW device.
 */

/** Serves the MSX over the Nowind interface, in the background for the life of the process. */
class FTDIClient(private val context: Context, private val state: HostState) {
    var deviceFiles: DeviceFiles? = null
    var onChangeImage: ((String) -> Unit)? = null

    @Volatile
    var enableDos2 = false

    /** The hosted image with its save callback, swapped as one. */
    @Volatile
    private var disk: Pair<ByteArray, ((ByteArray) -> Unit)?>? = null

    @Volatile
    private var device: FT_Device? = null

    /** Held while a command is served or a flash link is used, so the two never mix. */
    private val link = Mutex()
    private val responses = ResponseQueue()
    private val nowDevice = NowDevice { deviceFiles }

    /** The line the MSX is printing. */
    private val line = StringBuilder()

    init {
        newest = this
    }

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            val d2xx = D2xxCompat.getInstance(context)
            // A state is set as it is entered, and left alone while it lasts.
            var last: ConnectionState? = null
            while (newest === this@FTDIClient) {
                val connection = when {
                    !context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) -> ConnectionState.NoUsbHost
                    d2xx.createDeviceInfoList(context) == 0 -> ConnectionState.Searching
                    else -> d2xx.openByIndex(context, 0)?.let { serve(it); ConnectionState.Searching } ?: ConnectionState.OpenFailed
                }
                if (connection != last) state.connection.value = connection
                last = connection
                delay(SEARCH_POLL_MS)
            }
        }
    }

    /** The image the MSX reads and writes; [onWrite] gets it after each write, null keeps writes in memory. */
    fun insertDisk(image: ByteArray, onWrite: ((ByteArray) -> Unit)?) {
        disk = image to onWrite
    }

    /** Pauses serving while [block] talks to the flash writer; throws IOException without an interface. */
    suspend fun <T> withFlashLink(block: (FlashLink) -> T): T = link.withLock {
        val ftDevice = device ?: throw IOException("no Nowind interface connected")
        block(object : FlashLink {
            override fun write(data: ByteArray) {
                ftDevice.write(data, data.size)
            }

            override fun read(count: Int, timeoutMs: Long): ByteArray {
                val data = ByteArray(count)
                if (ftDevice.read(data, count, timeoutMs) < count) {
                    throw IOException("no answer from the flash writer within $timeoutMs ms")
                }
                return data
            }

            override fun usbInfo() = listOf(
                "USB serial number" to ftDevice.deviceInfo.serialNumber,
                "USB description" to ftDevice.deviceInfo.description,
            )
        })
    }

    /** Serves the opened interface until it is unplugged. */
    private suspend fun serve(ftDevice: FT_Device) {
        val info = ftDevice.deviceInfo
        state.deviceInfo.value =
            DeviceInfo(DetectedNowindVersion.fromDescription(info.description), info.serialNumber, info.description)
        state.connection.value = ConnectionState.Hosting
        device = ftDevice
        val commands = CommandQueue(ftDevice, responses)
        val first = ByteArray(1)
        // Waiting a while for each frame lets a flash link or an unplug come in between.
        while (ftDevice.isOpen && newest === this) {
            link.withLock {
                if (ftDevice.read(first, 1, COMMAND_WAIT_MS) == 1 && first[0] == 0xAF.toByte()) {
                    try {
                        commands.restartTimeout()
                        if (commands.next() == 0x05) {
                            val r = commands.readBytes(9)
                            execute(Command(r[0] + 256 * r[1], r[2] + 256 * r[3], r[4] + 256 * r[5], r[6], r[7], r[8]), commands)
                            commands.flush()
                        }
                    } catch (e: IOException) {
                        Debug.error("command failed: $e")
                        responses.clear()
                        commands.clear()
                    }
                }
            }
        }
        device = null
        nowDevice.closeAll()
        ftDevice.close()
        state.deviceInfo.value = DeviceInfo()
        state.connection.value = ConnectionState.Searching
    }

    private suspend fun execute(command: Command, commands: CommandQueue) {
        state.commands.value += 1
        val nowindCommand = command.toEnum()
        if (nowindCommand !in quietCommands) state.write(command.toString())
        when (nowindCommand) {
            NowindCommand.DSKIO -> diskIO(command, commands)
            NowindCommand.DRIVES -> {
                responses.addHeader()
                responses.add(NUMBER_OF_DRIVES)
            }
            NowindCommand.INIHRD -> state.skipDisk.value = state.skipDisk.value.atBoot()
            NowindCommand.GETDOSVERSION -> {
                responses.addHeader()
                responses.add(dosVersionFor(command.a, enableDos2))
            }
            NowindCommand.STDOUT, NowindCommand.AUXOUT -> addText(command.a)
            NowindCommand.CHANGEIMAGE -> {
                val text = readText(commands)
                onChangeImage?.invoke(stripQuotes(text))
            }
            NowindCommand.API -> if (command.c == API_NOWMAP) {
                val text = nowMap(readText(commands), command.b, state.hostedDisk.value)
                responses.addHeader()
                responses.add(text.map { it.code } + 0)
            }
            NowindCommand.DEVICEOPEN -> nowDevice.open(command, commands.readBytes(11), responses)
            NowindCommand.DEVICECLOSE -> nowDevice.close(command.hl)
            NowindCommand.DEVICEREAD -> nowDevice.read(command, responses)
            NowindCommand.DEVICEWRITE -> nowDevice.write(command)
            null -> {} // unknown, logged above
        }
    }

    private suspend fun diskIO(command: Command, commands: CommandQueue) {
        val (image, onWrite) = disk ?: (null to null)
        val write = command.f and 1 != 0
        val offset = command.getStartSector() * DISK_SECTOR_SIZE
        val size = command.b * DISK_SECTOR_SIZE
        // No disk this boot, none hosted, or sectors past its end: the MSX gets an error.
        if (image == null || state.skipDisk.value == SkipDisk.ThisBoot || offset + size > image.size) {
            responses.addHeader()
            responses.add(if (write) BlockWrite.ERROR.value else BlockRead.ERROR.value)
            responses.add(if (image != null && offset + size > image.size) RECORD_NOT_FOUND else NOT_READY)
            return
        }
        val start = System.nanoTime()
        if (write) {
            val data = WriteOperation(command.getDestinationAddress(), size).execute(responses, commands, false) ?: return
            data.copyInto(image, offset)
            state.writeStats.value = state.writeStats.value.add(size.toLong(), System.nanoTime() - start)
            onWrite?.invoke(image)
        } else {
            val data = image.copyOfRange(offset, offset + size).map { it.toInt() and 0xFF }
            ReadOperation(command.getDestinationAddress(), data).execute(responses, commands)
            val nanos = System.nanoTime() - start
            state.readStats.value = state.readStats.value.add(size.toLong(), nanos)
            state.recentReads.add(size.toLong(), nanos)
        }
    }

    /** Text the MSX prints goes to the log a line at a time. */
    private fun addText(char: Int) {
        if (char != 10 && char != 13) {
            line.append(char.toChar())
        } else if (line.isNotEmpty()) {
            state.write(line.toString())
            line.clear()
        }
    }

    /** Text that follows the frame, up to a 0 byte. */
    private suspend fun readText(commands: CommandQueue): String {
        val text = StringBuilder()
        while (true) {
            val char = commands.next()
            if (char == 0) return text.toString()
            text.append(char.toChar())
        }
    }

    private companion object {
        /** The client that serves: one per process, but a test host makes an app, and a client, per test. */
        @Volatile
        var newest: FTDIClient? = null
    }
}
