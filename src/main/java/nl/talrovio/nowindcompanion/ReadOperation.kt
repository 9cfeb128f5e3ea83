package nl.talrovio.nowindcompanion

import java.io.IOException
import java.util.LinkedList

/**
 * 0x8000; a transfer is split at this address.
 */
const val TWOBANKLIMIT = 1 shl 15
/**
 * One more failure than this on a block aborts the transfer.
 */
const val MAX_BLOCK_RETRIES = 10

/**
 * Encapsulates the fiddly logic needed to download data in an optimal manner.
 * Handles blocks for verification and resending. Uses fast and slow blocks.
 * @param startAddress The start address of the data.
 * @param data         The data.
 */
class ReadOperation(private val startAddress: Int, private val data: List<Int>) {
    /** Partitions a data segment (begin to end) into a list of fast-read data-blocks. */
    private fun createFastBlocks(address: Int, begin: Int, amount: Int): LinkedList<DataBlock> {
        return LinkedList<DataBlock>().apply {
            // Blocks are built from last to first. Each holds its 128 bytes reversed and is
            // addressed by the byte just past its end. For example, at address 0x4000, index 1
            // covers offsets 128..255 and gets transfer address 0x4100.
            for (index in amount - 1 downTo 0) {
                val offset = index shl 7
                val reversed = data.subList(begin + offset, begin + offset + HARDCODED_READ_DATABLOCK_SIZE).reversed()
                val transferAddress = address + offset + HARDCODED_READ_DATABLOCK_SIZE
                add(DataBlock(reversed, transferAddress, fast = true))
            }
        }
    }

    private fun sendBlock(block: DataBlock, responseQueue: ResponseQueue) {
        responseQueue.addBlock(block)
    }

    /** Important for robustness. Ensure the block was actually received by the Nowind Adapter. */
    private suspend fun verify(block: DataBlock, commandQueue: CommandQueue): Boolean {
        // The answer for this block must arrive within a fresh timeout.
        commandQueue.restartTimeout() // Need answer before timeout..
        // The next value received must be the block's marker.
        val received = commandQueue.next()
        val ok = received == block.marker
        if (!ok) Debug.log("verify for head marker ${block.marker} failed, tail marker received: $received")
        return ok
    }

    /** Sends a single block, be it fast or slow. */
    private fun resend(block: DataBlock, responseQueue: ResponseQueue) {
        responseQueue.addHeader()
        if (block.fast) {
            responseQueue.add(BlockRead.FASTTRANSFER.value)
            responseQueue.add16(block.transferAddress)
            responseQueue.add(1)
        } else {
            responseQueue.add(BlockRead.SLOWTRANSFER.value)
            responseQueue.add16(block.transferAddress)
            responseQueue.add16(block.data.size)
        }
        sendBlock(block, responseQueue)
    }

    suspend fun execute(responseQueue: ResponseQueue, commandQueue: CommandQueue) {
        val totalSize = data.size
        // Starting below 0x8000 means the data may cross that limit, and that crossing must be
        // announced once.
        var twoBanks = startAddress < TWOBANKLIMIT
        var readBegin = 0
        var retransmissions = 0
        var totalBlocks = 0
        var blocks = LinkedList<DataBlock>()
        while (true) {
            // A new batch is queued only after every block of the current one has been verified.
            if (blocks.isEmpty()) { // We may have to leave the loop after verify(...)
                if (readBegin >= totalSize) break
                var address = startAddress + readBegin
                // On reaching the limit, EXIT_MORE_DATA_AHEAD is sent once, and the rest is sent
                // without further splitting.
                if (twoBanks && address >= TWOBANKLIMIT) {
                    responseQueue.addHeader()
                    responseQueue.add(BlockRead.EXIT_MORE_DATA_AHEAD.value)
                    twoBanks = false
                }
                val remaining = totalSize - readBegin
                // A batch never crosses the limit. For example, at 0x7F00 with 0x400 bytes
                // remaining, only 0x100 are sent.
                val sendSize = if (address < TWOBANKLIMIT) minOf(remaining, TWOBANKLIMIT - address) else remaining
                responseQueue.addHeader()

                // Under 128 bytes, everything goes as one slow block, so zero-length batches
                // cannot occur.
                if (sendSize < HARDCODED_READ_DATABLOCK_SIZE) {
                    blocks = LinkedList<DataBlock>().apply {
                        add(DataBlock(data.subList(readBegin, readBegin + sendSize), address, false))
                    }
                    responseQueue.add(BlockRead.SLOWTRANSFER.value)
                    responseQueue.add16(address)
                    responseQueue.add16(sendSize)
                    readBegin += sendSize
                } else {
                    // At most 256 fast blocks; the count goes out in 8 bits, so 256 is sent as 0.
                    val fastBlockCount = minOf(sendSize shr 7, 0x100)
                    blocks = createFastBlocks(address, readBegin, fastBlockCount)
                    responseQueue.add(BlockRead.FASTTRANSFER.value)
                    // The header carries the end address of the fast range, like each block's
                    // transfer address. For example, 0x4000 plus 2 blocks gives 0x4100.
                    address += fastBlockCount shl 7
                    responseQueue.add16(address)
                    responseQueue.add(fastBlockCount and 0xFF)
                    readBegin += fastBlockCount shl 7
                }
                // All blocks are queued before any is verified, and they are verified in queue
                // order.
                for (block in blocks) {
                    sendBlock(block, responseQueue)
                }
                totalBlocks += blocks.size
            }
            val block = blocks.first
            if (verify(block, commandQueue)) {
                blocks.removeFirst()
            } else {
                retransmissions += 1
                block.retries += 1
                if (block.retries > MAX_BLOCK_RETRIES) {
                    throw IOException(
                        String.format("block at 0x%04X failed %d times, transfer aborted", block.transferAddress, MAX_BLOCK_RETRIES)
                    )
                }
                // A failed block is resent with its own header and moved to the back, so it is
                // checked after the blocks still pending.
                resend(block, responseQueue)
                blocks.removeFirst() // same as 'block'
                blocks.addLast(block)
            }
        }
        if (retransmissions > 0) Debug.log("ReadOperation done, $totalBlocks blocks with $retransmissions retransmission(s).")
        // All done, return program flow to NoWind hardware
        responseQueue.addHeader()
        // Sent after every successful transfer, even for empty data, where it is the only thing
        // sent.
        responseQueue.add(BlockRead.EXIT.value)
    }
}
