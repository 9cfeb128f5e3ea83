/*
 * Emulates sequential file access for the MSX and keeps open streams in openFiles, keyed by the
 * FCB address taken from command.hl. open gets its streams from the DeviceFiles supplier and
 * replies with a mode block and the first 256-byte chunk. read sends the later chunks, and write
 * adds one byte per call. A chunk shorter than 256 bytes ends with an END_OF_FILE byte.
 */
package nl.talrovio.nowindcompanion

import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream

internal const val END_OF_FILE = 0x1A
private const val FILE_BUFFER_SIZE = 256

// Nowind NOW device emulation: sequential file access for the MSX.
class NowDevice(private val files: () -> DeviceFiles?) {
    private val openFiles = mutableMapOf<Int, OpenFile>()

    private val modeInput = 0x01
    private val modeOutput = 0x02
    private val modeRandom = 0x04
    private val modeAppend = 0x08

    fun open(command: Command, fileName: List<Int>, responseQueue: ResponseQueue) {
        val fcbAddress = command.hl
        val mode = command.e
        val name = fileName.toFileName()

        // Closing first drops any stream still tied to this FCB, so reopening the same FCB never
        // leaves an old stream open.
        close(fcbAddress)

        Debug.log("NOW: open '%s' mode %s, FCB 0x%04X".format(name, mode, fcbAddress))

        responseQueue.addHeader()

        val deviceFiles = files()
        // Modes are matched exactly as single flags, so a combined value such as 0x03 falls to the
        // unknown-mode branch.
        val openFile = when (mode) {
            modeInput -> deviceFiles?.openRead(name)?.let { OpenFile(it, null) }
            modeOutput -> deviceFiles?.openWrite(name, false)
                ?.let { OpenFile(null, it as? BufferedOutputStream ?: BufferedOutputStream(it)) }
            modeAppend -> deviceFiles?.openWrite(name, true)
                ?.let { OpenFile(null, it as? BufferedOutputStream ?: BufferedOutputStream(it)) }
            modeRandom -> {
                responseQueue.add(58) // random access is not supported
                return
            }
            else -> {
                responseQueue.add(255) // unknown mode
                return
            }
        }

        if (openFile == null) {
            responseQueue.add(if (mode == modeOutput) 56 else 53) // Bad file name : File not found
            return
        }

        openFiles[fcbAddress] = openFile

        val buffer = openFile.input?.let { readBuffer(it) } ?: emptyList()

        responseQueue.add(0)
        responseQueue.add16(fcbAddress)
        // The length counts the 9-byte mode block plus the chunk. For example, a 100-byte file
        // gives a 101-byte chunk with the end-of-file byte, so the length is 110.
        responseQueue.add16(9 + buffer.size)
        responseQueue.add(listOf(mode) + listOf(0, 0, 0, command.d, 0, 0, 0, 0))
        responseQueue.add(buffer)
    }

    fun close(fcbAddress: Int) {
        openFiles.remove(fcbAddress)?.let {
            it.input?.close()
            it.output?.close()
        }
    }

    fun closeAll() {
        openFiles.keys.toList().forEach { close(it) }
    }

    fun write(command: Command) {
        val address = command.hl
        val b = command.c

        openFiles[address]?.let {
            it.output?.write(b)
        }
    }

    fun read(command: Command, responseQueue: ResponseQueue) {
        val address = command.hl

        openFiles[address]?.let {
            // A file opened for writing has no input stream, so read returns without queuing any
            // response.
            val buffer = it.input?.let { bytes -> readBuffer(bytes) } ?: return
            responseQueue.addHeader()
            responseQueue.add(0)
            // The data lands 9 bytes past the FCB, right after the 9-byte block that open writes
            // there.
            responseQueue.add16(address + 9)
            responseQueue.add16(buffer.size)
            responseQueue.add(buffer)
        }
    }

    private fun readBuffer(input: InputStream): List<Int> {
        val buffer = ByteArray(FILE_BUFFER_SIZE)
        var count = 0

        // A single read call may return fewer bytes than requested, so the loop keeps filling
        // until it has 256 bytes or the stream ends.
        while (count < FILE_BUFFER_SIZE) {
            val read = input.read(buffer, count, FILE_BUFFER_SIZE - count)
            if (read < 0) break
            count += read
        }

        // The mask keeps bytes above 127 from becoming negative Ints.
        val bytes = buffer.take(count).map { it.toInt() and 0xFF }
        return if (count < FILE_BUFFER_SIZE) {
            bytes + END_OF_FILE
        } else {
            bytes
        }
    }

    private class OpenFile(val input: InputStream?, val output: OutputStream?)
}

/**
 * Turns an 11-entry name padded with spaces into NAME.EXT. Each part is cut at its first space,
 * and a blank extension drops the dot. For example, README padded to 8 entries followed by TXT
 * gives README.TXT.
 */
fun List<Int>.toFileName(): String {
    fun part(from: Int, size: Int) = subList(from, minOf(from + size, this.size))
        .map { it.toChar() }
        .joinToString("")
        .substringBefore(' ')
        .uppercase()

    val base = part(0, 8)
    val ext = part(8, 3)

    return if (ext.isEmpty()) base else "$base.$ext"
}
