package nl.talrovio.nowindcompanion

// Address the loader is loaded at.
private const val LOADER_ADDRESS = 0xC400

// Size of a 16 KB MSX memory page.
private const val PAGE = 0x4000

// A ROM image spans two pages.
const val ROM_IMAGE_SIZE = 2 * PAGE

private fun hasHeader(rom: ByteArray, offset: Int) =
    rom.size >= offset + 2 && rom[offset] == 'A'.code.toByte() && rom[offset + 1] == 'B'.code.toByte()

// Converts ROM bytes to a 32 KB ROM image, or throws UnsupportedRomException when the ROM can not be started.
fun romImage(rom: ByteArray): ByteArray {
    if (rom.size > ROM_IMAGE_SIZE)
        throw UnsupportedRomException("MegaROMs and ROMs over 32 KB can not be started yet")
    if (!hasHeader(rom, 0)) {
        if (rom.size == ROM_IMAGE_SIZE && hasHeader(rom, PAGE))
            throw UnsupportedRomException("this ROM is for $0000-$7FFF, that can not be started yet")
        throw UnsupportedRomException("no ROM header found, this is not an MSX ROM")
    }
    val start = (rom[2].toInt() and 0xFF) or ((rom[3].toInt() and 0xFF) shl 8)
    if (start == 0)
        throw UnsupportedRomException("BASIC programs in ROM can not be started yet")
    // Only start addresses in $4000-$BFFF are supported.
    if (start !in PAGE until 3 * PAGE)
        throw UnsupportedRomException(
            "this ROM starts at \$%04X, outside \$4000-\$BFFF, that can not be started yet".format(start))

    val image = ByteArray(ROM_IMAGE_SIZE) { 0xFF.toByte() }
    // The ROM starts either on the first page ($4000) or on the second page ($8000).
    val offset = if (start >= 0x8000 && rom.size <= PAGE) PAGE else 0

    // Repeat the ROM to fill the image when it fits evenly, otherwise place it once.
    if ((ROM_IMAGE_SIZE - offset) % rom.size == 0)
        for (copyAt in offset until ROM_IMAGE_SIZE step rom.size)
            rom.copyInto(image, copyAt)
    else
        rom.copyInto(image, offset)
    return image
}

// Builds a boot disk with an AUTOEXEC program that loads and runs LOADER.BIN, plus the ROM image as GAME.
fun buildLoaderDisk(image: ByteArray, loader: ByteArray): ByteArray {
    require(image.size == ROM_IMAGE_SIZE) {"the ROM image must be 32 KB" }

    // Reserves memory from $C400 up, then loads and runs LOADER.BIN.
    val driverBasic = "10 CLEAR 200,&HC400:BLOAD\"LOADER.BIN\",R\r\n".toByteArray(Charsets.US_ASCII)
    // End-of-file marker ($1A).
    val driver = driverBasic + END_OF_FILE.toByte()
    val loadAddress = LOADER_ADDRESS
    val loadEnd = loadAddress + loader.size - 1
    val startAddress = loadAddress

    val disk = Fat12Disk()
    disk.add("AUTOEXEC", "BAS", driver)
    // BLOAD header: FEh, then the load, end and start addresses, followed by the loader.
    disk.add("LOADER", "BIN", byteArrayOf(
        0xFE.toByte(),
        loadAddress.toByte(), (loadAddress shr 8).toByte(),
        loadEnd.toByte(), (loadEnd shr 8).toByte(),
        startAddress.toByte(), (startAddress shr 8).toByte(),
    ) + loader)
    disk.add("GAME", "", image)
    return disk.bytes
}
