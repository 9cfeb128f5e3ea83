/*
 * Holds the sizes, timeouts and command codes for the flash link, and checks firmware images
 * before they are written. It turns a source setting into a download address and pulls version
 * strings out of a ROM image.
 */
package nl.talrovio.nowindcompanion

import java.io.IOException

const val FIRMWARE_SIZE = 524288
const val MAX_FIRMWARE_SIZE = 4 * 1024 * 1024 // the most the flash rom can hold

internal const val BLOCK_SIZE = 128
internal const val SECTOR_SIZE = 65536
internal const val BANK_SIZE = 16384

internal const val ANSWER_TIMEOUT_MS = 3000L
internal const val SECTOR_ERASE_TIMEOUT_MS = 30_000L
internal const val ERASE_TIMEOUT_MS = 600_000L

internal const val CMD_VERIFY = 0xA2
internal const val CMD_WRITE = 0xA3
internal const val CMD_CHIP_ERASE = 0xA4
internal const val CMD_SECTOR_ERASE = 0xA5
internal const val CMD_AUTOSELECT = 0xA6

fun expandFirmwareName(input: String): String {
    val name = input.trim()
    // Anything with a dot or a scheme goes to normalizeSourceUrl; a bare word becomes the host
    // name in a fixed https path ending in nowind.rom.
    return if ("." in name || "://" in name) normalizeSourceUrl(name)
    else "https://$name.nl/nowind/files/nowind.rom"
}

@Throws(IOException::class)
fun checkFirmware(rom: ByteArray): ByteArray {
    if (rom.isEmpty()) throw IOException("the firmware file is empty")
    if (rom.size > MAX_FIRMWARE_SIZE) throw IOException(formatSize(rom.size.toLong()) + " is too large for the flash rom")
    if (rom.size < 2 || rom[0] != 'A'.code.toByte() || rom[1] != 'B'.code.toByte()) {
        throw IOException("no ROM header found, this is not a Nowind firmware file")
    }
    // Pads to a whole 128-byte block with 0xFF: 1000 bytes become 1024, and bytes 1000 to 1023 are
    // 0xFF.
    return rom.copyOf((rom.size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE).apply {
        fill(0xFF.toByte(), rom.size)
    }
}

fun findFirmwareVersions(rom: ByteArray): FirmwareVersions {
    // ISO-8859-1 maps each byte to one char, so any binary content decodes and the regexes find
    // the first match.
    val text = String(rom, Charsets.ISO_8859_1)
    return FirmwareVersions(
        firmware = FIRMWARE_VERSION.find(text)?.value,
        flashWriter = FLASH_WRITER_VERSION.find(text)?.value,
    )
}

private val FIRMWARE_VERSION = Regex("""Nowind Interface v\d+(\.\d+)*( \[beta])?""")
private val FLASH_WRITER_VERSION = Regex("""Nowind Flash Writer( Mode)? v\d+(\.\d+)*""")
