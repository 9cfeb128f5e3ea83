package nl.talrovio.nowindcompanion

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

fun downloadFirmware(url: String): ByteArray {
    val connection = openHttpConnection(url)
    try {
        if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
        val rom = connection.inputStream.buffered().use { readLimited(it) }
        // Used only to validate; its padded copy is dropped and the unpadded bytes are returned.
        checkFirmware(rom)
        return rom
    } finally {
        // Runs on both success and failure.
        connection.disconnect()
    }
}

@Throws(IOException::class)
private fun readLimited(input: InputStream): ByteArray {
    val text = ByteArrayOutputStream()
    val buffer = ByteArray(16384)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        text.write(buffer, 0, count)
        // Checked after each chunk, so at most 16 KB beyond the limit is read before failing.
        if (text.size() > MAX_FIRMWARE_SIZE) throw IOException("the file is larger than the 4 MB flash rom")
    }
    return text.toByteArray()
}
