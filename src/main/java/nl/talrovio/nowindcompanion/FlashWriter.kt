package nl.talrovio.nowindcompanion

import java.io.IOException
import java.security.MessageDigest

/**
 * Operations of the flash writer over a [FlashLink]. Transfers are 128 byte blocks, and every
 * command ends with an acknowledge (0xAA, 0x55).
 */
class FlashWriter(
    private val link: FlashLink,
    private val onProgress: (FlashProgress) -> Unit = {},
) {
    /** Reads [size] bytes from the flash chip and returns them when the read completes.
     * @throws NoFlashWriterException when the flash writer does not answer. */
    fun read(size: Int = FIRMWARE_SIZE): ByteArray = read(0, size, "Reading")

    /** Reads [size] bytes of flash data starting at [offset] and returns the blocks read. */
    private fun read(offset: Int, size: Int, phase: String): ByteArray {
        val blockSize = BLOCK_SIZE // size of response data block
        // Sizes are rounded down to whole blocks; 200 bytes reads only 128.
        val blockCount = size / blockSize

        val firmware = ByteArray(blockCount * blockSize)

        // The offset is taken in whole blocks; 0x14000 starts at block 0x280.
        repeat(blockCount) { i ->
            readBlock(offset / blockSize + i).copyInto(firmware, i * blockSize)
            progress(phase, i + 1, blockCount)
        }
        return firmware
    }

    // Returns the manufacturer and device codes the flash writer answers to the chip ID command,
    // or null if no answer is read.
    fun identify(): FlashChip? {
        // A silent writer makes this throw NoFlashWriterException, so null only means the chip ID
        // answer failed.
        readBlock(0) // make sure the flash writer is answering

        link.write(command(CMD_AUTOSELECT))

        return try {
            // The ID bytes follow the ack directly, so no trailing byte is read here.
            waitForAck(ANSWER_TIMEOUT_MS, false)

            // the first byte is the manufacturer code, the second byte the device code
            val data = link.read(2, ANSWER_TIMEOUT_MS)
            FlashChip(data[0].toInt() and 0xFF, data[1].toInt() and 0xFF)
        } catch (_: IOException) {
            null
        }
    }

    /** Returns the firmware and flash writer versions written in the chip, or nulls where not found. */
    fun versions(): FirmwareVersions {
        // look at the region at 0x14000 first, and search the whole chip only when the versions
        // are not found there
        val primary = findFirmwareVersions(read(0x14000, BANK_SIZE, "Reading the firmware version"))
        // Both versions must be found, else the whole 512 KiB chip is searched.
        if (primary.firmware != null && primary.flashWriter != null) return primary

        return findFirmwareVersions(read(0, FIRMWARE_SIZE, "Searching the firmware for its version"))
    }

    /**
     * Compares the firmware ROM in the flash chip to the bytes of [firmware],
     * and returns the address of the first difference, or null if the chip holds the same firmware.
     */
    @Throws(IOException::class)
    fun verify(firmware: ByteArray): Int? {
        val data = checkFirmware(firmware)

        val blockSize = BLOCK_SIZE // size of response data block
        val blockCount = data.size / blockSize

        repeat(blockCount) { i ->
            val address = i * blockSize

            val block = readBlock(i)

            for (j in 0 until blockSize) {
                if (block[j] != data[address + j]) return address + j
            }
            progress("Verifying", i + 1, blockCount)
        }
        return null
    }

    /**
     * Compares the firmware ROM in the flash chip to [firmware], and returns the address of the
     * first difference along with the SHA-256 hash of the data read from the chip.
     */
    fun verifyWithHash(firmware: ByteArray): VerifyResult {
        val data = checkFirmware(firmware)

        val blockSize = BLOCK_SIZE // size of response data block
        val blockCount = data.size / blockSize

        val hash = MessageDigest.getInstance("SHA-256")
        var mismatch: Int? = null

        repeat(blockCount) { i ->
            val address = i * blockSize

            val block = readBlock(i)

            // Every block is hashed, also after a mismatch, so the digest covers the whole
            // compared range.
            hash.update(block)

            if (mismatch == null) { // compare until the first difference
                for (j in 0 until blockSize) {
                    if (block[j] != data[address + j]) {
                        mismatch = address + j
                        break
                    }
                }
            }
            progress("Verifying", i + 1, blockCount)
        }

        val hex = hash.digest().joinToString("") { "%02x".format(it) }

        return VerifyResult(mismatch, hex, data.size)
    }

    /** Erases the flash and writes [firmware] to it, firmware data in the file is first checked. */
    fun update(firmware: ByteArray, erase: EraseMethod = EraseMethod.Chip) {
        val data = checkFirmware(firmware)

        readBlock(0) // make sure the flash writer is answering

        when (erase) {
            EraseMethod.Chip -> {
                onProgress(FlashProgress("Erasing, this can take a few minutes", null))
                link.write(command(CMD_CHIP_ERASE)) // erase whole flash
                // The timeout applies to each byte read while waiting.
                waitForAck(ERASE_TIMEOUT_MS)
            }
            EraseMethod.Sector -> {
                // Rounds up, so a partly used last sector is erased too; 0x48000 bytes needs 5
                // sectors.
                val sectorCount = (data.size + SECTOR_SIZE - 1) / SECTOR_SIZE

                repeat(sectorCount) { i ->
                    onProgress(
                        FlashProgress("Erasing sector ${i + 1} of $sectorCount", i.toFloat() / sectorCount)
                    )
                    link.write(command(CMD_SECTOR_ERASE) + byteArrayOf(i.toByte())) // erase 64 KiB sector
                    waitForAck(SECTOR_ERASE_TIMEOUT_MS)
                }
            }
        }

        val blockSize = BLOCK_SIZE // size of write data block
        val blockCount = data.size / blockSize

        repeat(blockCount) { i ->
            val address = i * blockSize

            // Address 0x14080 goes out as offset 0x0080 in bank 5.
            link.write(
                command(CMD_WRITE, address % BANK_SIZE, address / BANK_SIZE) // the bank holds the bits from 14 up
                        + data.copyOfRange(address, address + blockSize)
            )
            waitForAck(ANSWER_TIMEOUT_MS)
            progress("Writing", i + 1, blockCount)
        }

        // read the written data back and compare it to the source
        verify(data)?.let {
            throw IOException("verify failed at 0x%06X, the firmware was not written correctly".format(it))
        }
    }

    // Reads a 128 byte block from the flash chip and returns it when the read completes.
    private fun readBlock(block: Int): ByteArray {
        val address = block * BLOCK_SIZE

        // Reads add 0x4000 to the offset within the 16 KiB bank, writes do not; block 0x281 sends
        // offset 0x4080, bank 5.
        link.write(command(CMD_VERIFY, address % BANK_SIZE + 0x4000, address / BANK_SIZE))

        val data = try {
            link.read(BLOCK_SIZE, ANSWER_TIMEOUT_MS)
        } catch (e: IOException) {
            // Only a timeout on block 0 counts as no flash writer; later failures rethrow the
            // IOException.
            throw if (block == 0) NoFlashWriterException() else e
        }
        waitForAck(ANSWER_TIMEOUT_MS)

        return data
    }

    // Shows progress occasionally so high speed transfers don't flood the UI.
    private fun progress(phase: String, done: Int, blocks: Int) {
        // Reports every 32 blocks (4 KiB) and on the last block.
        if (done != blocks && done % 32 != 0) return
        onProgress(FlashProgress(phase, done.toFloat() / blocks))
    }

    // Command header followed by the command, and the address and bank when given.
    private fun command(cmd: Int, address: Int? = null, bank: Int = 0): ByteArray {
        val command = byteArrayOf(0xEE.toByte(), 0xBB.toByte(), 0x55, cmd.toByte())
        // The address goes low byte first, then the bank.
        return if (address == null) command else command + byteArrayOf(
            address.toByte(), (address shr 8).toByte(), bank.toByte()
        )
    }

    // Reads until the ACK (0xAA, 0x55) that ends every command, then one more byte if [readLast].
    private fun waitForAck(timeoutMs: Long, readLast: Boolean = true) {
        var prev = 0
        while (true) {
            // `also` yields the previous byte before prev takes the new one, so the loop ends on
            // 0xAA followed by 0x55; a read timeout throws out of the loop.
            when (prev.also { prev = link.read(1, timeoutMs)[0].toInt() and 0xFF }) {
                0xAA -> if (prev == 0x55) break
            }
        }
        if (readLast) link.read(1, timeoutMs)
    }
}
