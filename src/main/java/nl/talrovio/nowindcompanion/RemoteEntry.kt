package nl.talrovio.nowindcompanion

/** A file or directory in the remote nowind file system. */
data class RemoteEntry(
    val name: String,
    val url: String,
    val isDirectory: Boolean,
    val size: String = "",
    val fromNowindApi: Boolean = false,
    val rom: Boolean = false,
    /** Byte count, or -1 when unknown. */
    val bytes: Long = -1,
) {
    /** Whether this entry can be started: ROM images only up to 32 KB. */
    val startable: Boolean get() = !rom || bytes <= ROM_IMAGE_SIZE

    /** Whether this entry can be downloaded as a diskimage. */
    val isDiskImage: Boolean
        get() = !isDirectory && !rom && (fromNowindApi || hasDiskExtension(name))

    /** The name the image is saved under: entries from the Nowind API get a .rom or .dsk extension. */
    val fileName: String
        get() = safeFileName(
            when {
                // Entries from outside the Nowind API keep their name as is. An API entry named
                // GAME becomes GAME.rom or GAME.dsk before safeFileName.
                !fromNowindApi -> name
                rom -> "$name.rom"
                else -> "$name.dsk"
            },
        )
}
