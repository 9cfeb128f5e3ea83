/*
 * Collects size bytes chunk by chunk and returns them, or queues an ERROR reply and returns null
 * when write-protected. Each pass queues a DATA_AHEAD request with address, length and marker,
 * then reads the marker-framed data from the command queue. A bad frame clears both queues and
 * repeats the same chunk, and too many failures throw IOException. Reaching TWOBANKLIMIT with
 * bytes left queues MORE_DATA_FOR_PAGE23, and DONE ends the exchange.
 */
package nl.talrovio.nowindcompanion

import java.io.IOException

const val WRITE_CHUNK_SIZE = 240

/**
 * Sent with each request and expected as the first and last byte of the reply; any other value
 * marks the chunk as damaged.
 */
private const val WRITE_SEQUENCE_NUMBER = 0xAA

// Bij de 11e mislukking breekt de schrijfactie af.
private const val MAX_CHUNK_RETRIES = 10

class WriteOperation(
    private val startAddress: Int,
    private val size: Int,
) {
    suspend fun execute(
        responseQueue: ResponseQueue,
        commandQueue: CommandQueue,
        writeProtected: Boolean,
    ): ByteArray? {
        if (writeProtected) {
            responseQueue.addHeader()
            responseQueue.add(BlockWrite.ERROR.value)
            responseQueue.add(0)
            return null
        }

        val writtenData = ByteArray(size)
        var writtenBytes = 0
        var retransmissions = 0
        while (writtenBytes < size) {
            val address = startAddress + writtenBytes
            var chunkSize = minOf(size - writtenBytes, WRITE_CHUNK_SIZE)
            // Clips the chunk to end exactly at TWOBANKLIMIT: starting 100 bytes below it, a
            // 240-byte chunk shrinks to 100 and the rest follows in later chunks.
            if (address < TWOBANKLIMIT && address + chunkSize > TWOBANKLIMIT) { // alleen pagina 0 en 1
                chunkSize = TWOBANKLIMIT - address
            }

            responseQueue.addHeader()
            responseQueue.add(BlockWrite.DATA_AHEAD.value)
            responseQueue.add16(address)
            responseQueue.add16(chunkSize)
            responseQueue.add(WRITE_SEQUENCE_NUMBER)
            // Reads chunkSize data bytes plus one marker byte at each end.
            val dataAndSequenceNumbers = commandQueue.readBytes(chunkSize + 2)
            if (dataAndSequenceNumbers.first() == WRITE_SEQUENCE_NUMBER &&
                dataAndSequenceNumbers.last() == WRITE_SEQUENCE_NUMBER) {
                for (i in 0 until chunkSize) {
                    writtenData[writtenBytes + i] = dataAndSequenceNumbers[i + 1].toByte()
                }
                writtenBytes += chunkSize
                if (startAddress + writtenBytes == TWOBANKLIMIT && writtenBytes < size) {
                    responseQueue.addHeader()
                    responseQueue.add(BlockWrite.MORE_DATA_FOR_PAGE23.value)
                }
            } else {
                retransmissions >= MAX_CHUNK_RETRIES && throw IOException(
                    "chunk at 0x%04X failed %d times, write aborted".format(address, MAX_CHUNK_RETRIES))
                retransmissions++
                Debug.log(
                    "write chunk at 0x%04X has sequence numbers %02X/%02X, requested again".format(
                        address, dataAndSequenceNumbers.first(), dataAndSequenceNumbers.last()))
                // Emptying both queues drops leftover bytes, and since writtenBytes is unchanged
                // the next pass requests the same chunk again.
                responseQueue.clear()
                commandQueue.clear()
            }
        }
        if (retransmissions > 0) {
            Debug.log("WriteOperation done, $size bytes with $retransmissions retransmission(s).")
        }

        responseQueue.addHeader()
        responseQueue.add(BlockWrite.DONE.value)
        return writtenData
    }
}
