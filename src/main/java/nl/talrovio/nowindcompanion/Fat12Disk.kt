/*
 * Lays out a 720 KB FAT12 floppy image in memory. The constructor writes the boot sector and the
 * two reserved FAT entries, then each add call appends one file as a contiguous cluster chain plus
 * one root directory entry. Sector 0 is the boot sector, sectors 1–3 and 4–6 hold the two FAT
 * copies, 7–13 the root directory, and data starts at sector 14. nextCluster and nextEntry only
 * grow, so files fill the disk front to back.
 */
package nl.talrovio.nowindcompanion

import java.io.IOException

/** Builds a 720 KB FAT12 disk image. */
internal class Fat12Disk {

    private val sectorSize = 512
    private val sectorsPerCluster = 2
    private val fatSectors = 3
    private val rootEntries = 112
    private val totalSectors = 1440
    private val rootStart = 1 + 2 * fatSectors
    /**
     * The 112 entries of 32 bytes fill 7 sectors, so data starts at sector 14, which holds cluster
     * 2.
     */
    private val dataStart = rootStart + rootEntries * 32 / sectorSize

    val bytes = ByteArray(totalSectors * sectorSize)
    private var nextCluster = 2
    private var nextEntry = 0

    init {
        bootSector()
        // The reserved FAT entries
        fat(0, 0xFF9)
        fat(1, 0xFFF)
    }

    private fun bootSector() {
        byteArrayOf(0xEB.toByte(), 0xFE.toByte(), 0x90.toByte()).copyInto(bytes, 0)
        "NWCOMPAN".toByteArray(Charsets.US_ASCII).copyInto(bytes, 3)
        le16(11, sectorSize)
        bytes[13] = sectorsPerCluster.toByte()
        le16(14, 1)
        bytes[16] = 2
        le16(17, rootEntries)
        le16(19, totalSectors)
        bytes[21] = 0xF9.toByte()
        le16(22, fatSectors)
        // With 9 sectors per track and 2 heads, the 1440 sectors make 80 tracks.
        le16(24, 9)
        le16(26, 2)
        // Boot code: a lone Z80 RET
        bytes[30] = 0xC9.toByte()
        bytes[510] = 0x55
        bytes[511] = 0xAA.toByte()
    }

    fun add(name: String, extension: String, data: ByteArray) {
        val clusterBytes = sectorSize * sectorsPerCluster
        // Rounds up to whole 1 KB clusters, and an empty file still takes one: 1500 bytes give 2
        // clusters.
        val clusters = maxOf(1, (data.size + clusterBytes - 1) / clusterBytes)
        val first = nextCluster
        // Cluster 2 is the first data cluster. Fail before any FAT or data bytes are written, also
        // when the root directory has no free entry left.
        if (nextEntry == rootEntries || dataStart + ((first - 2) + clusters) * sectorsPerCluster > totalSectors) {
            throw IOException("the disk is full")
        }
        for (i in 0 until clusters) {
            val cluster = first + i
            // Each cluster points to the next one, and the last gets the end-of-chain mark 0xFFF.
            fat(cluster, if (i == clusters - 1) 0xFFF else cluster + 1)
        }
        data.copyInto(bytes, sectorSize * (dataStart + (first - 2) * sectorsPerCluster))
        nextCluster += clusters

        // The post-increment claims the slot before it is filled; slot 0 starts at byte 3584.
        val entry = rootStart * sectorSize + 32 * nextEntry++
        name.padEnd(8, ' ').toByteArray(Charsets.US_ASCII).copyInto(bytes, entry)
        extension.padEnd(3, ' ').toByteArray(Charsets.US_ASCII).copyInto(bytes, entry + 8)
        bytes[entry + 11] = 0x20
        le16(entry + 26, first)
        le16(entry + 28, data.size and 0xFFFF)
        le16(entry + 30, data.size ushr 16)
    }

    private fun fat(cluster: Int, value: Int) {
        for (copy in 0..1) {
            // Two 12-bit entries share 3 bytes: cluster 2 uses FAT bytes 3 and the low nibble of
            // 4, cluster 3 uses the high nibble of 4 and byte 5, so each half keeps its
            // neighbour's nibble.
            val index = sectorSize * (1 + copy * fatSectors) + 3 * cluster / 2
            if (cluster % 2 == 0) {
                bytes[index] = value.toByte()
                bytes[index + 1] = ((bytes[index + 1].toInt() and 0xF0) or ((value shr 8) and 0x0F)).toByte()
            } else {
                bytes[index] = ((bytes[index].toInt() and 0x0F) or ((value and 0x0F shl 4))).toByte()
                bytes[index + 1] = (value shr 4).toByte()
            }
        }
    }

    private fun le16(offset: Int, value: Int) {
        bytes[offset] = value.toByte()
        bytes[offset + 1] = (value shr 8).toByte()
    }
}
