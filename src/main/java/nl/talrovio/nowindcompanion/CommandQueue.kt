package nl.talrovio.nowindcompanion

import com.ftdi.j2xx.D2xxManager
import com.ftdi.j2xx.FT_Device
import java.io.IOException

private const val TIMEOUT_MS = 2000L

/**
 * The bytes received from the interface, read as they are needed. The answers waiting in
 * [responses] go out first, since the MSX sends nothing before it has them.
 */
class CommandQueue(private val device: FT_Device, private val responses: ResponseQueue) {
    private val byte = ByteArray(1)
    private var deadline = 0L

    /** The MSX gets a new timeout to send what is asked of it. */
    fun restartTimeout() {
        deadline = System.currentTimeMillis() + TIMEOUT_MS
    }

    /** Sends the queued answers; the MSX's reply to them gets a new timeout. */
    fun flush() {
        if (responses.size() == 0) return
        val bytes = responses.GetResponse()
        device.write(bytes, bytes.size)
        restartTimeout()
    }

    /** The next byte; throws IOException when none comes before the timeout. */
    suspend fun next(): Int {
        flush()
        if (device.read(byte, 1, deadline - System.currentTimeMillis()) < 1) {
            throw IOException("the MSX sent nothing for $TIMEOUT_MS ms")
        }
        return byte[0].toInt() and 0xFF
    }

    suspend fun readBytes(n: Int): List<Int> = List(n) { next() }

    /** Drops the bytes received and not read yet. */
    fun clear() {
        device.purge(D2xxManager.FT_PURGE_RX)
    }
}
