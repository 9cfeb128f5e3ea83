package nl.talrovio.nowindcompanion

import java.io.IOException

/** Connection over which the flash writer is talked to. */
interface FlashLink {
    /** Sends [data] to the flash writer. */
    fun write(data: ByteArray)

    /**
     * Reads [count] bytes from the flash writer, or throws an IOException on a timeout of
     * [timeoutMs] milliseconds.
     */
    @Throws(IOException::class)
    fun read(count: Int, timeoutMs: Long): ByteArray

    /** USB details of the connection as label and value pairs, none by default. */
    fun usbInfo(): List<Pair<String, String>> = emptyList()
}
