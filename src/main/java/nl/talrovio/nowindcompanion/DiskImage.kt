package nl.talrovio.nowindcompanion

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

// Accepted size range of a disk image, in bytes
private const val MAX_DISK_SIZE = 32 * 1024 * 1024
private const val MIN_DISK_SIZE = 512

// Zip entries with these extensions are never taken as a disk image
private val NOT_A_DISK =
    listOf(".rom", ".mx1", ".mx2", ".ri", ".cas", ".wav", ".txt", ".nfo", ".diz", ".pdf", ".jpg", ".png", ".gif")

/** The bytes of a disk image; a zip file is searched for one */
fun readDiskImage(file: File) = readDiskImage(file.name) { file.inputStream() }

fun readDiskImage(name: String, open: () -> InputStream): ByteArray {
    // A zip is recognised by name only; any other file is read whole.
    val disk = if (name.endsWith(".zip", ignoreCase = true)) readFromZip(open()) else open().use { it.readBytes() }
    // Limits also apply to an image taken from a zip: 512 to 33,554,432 bytes.
    if (disk.size < MIN_DISK_SIZE || disk.size > MAX_DISK_SIZE) {
        throw IOException("unexpected disk image size of ${disk.size} bytes")
    }
    return disk
}

private fun readFromZip(input: InputStream): ByteArray {
    ZipInputStream(input.buffered()).use { stream ->
        var firstFile: ByteArray? = null
        // A .dsk entry wins at once; otherwise the first entry with an unlisted extension is kept.
        generateSequence { stream.nextEntry }.forEach { entry ->
            if (!entry.isDirectory) {
                val entryName = entry.name
                // This return leaves readFromZip from inside the inline lambda, and use still
                // closes the zip.
                if (entryName.endsWith(".dsk", ignoreCase = true)) return stream.readBytes()
                if (firstFile == null && NOT_A_DISK.none { entryName.endsWith(it, ignoreCase = true) }) {
                    firstFile = stream.readBytes()
                }
            }
        }
        return firstFile
            ?: throw IOException("the zip file contains no disk image (a ROM can not be hosted as a disk)")
    }
}
