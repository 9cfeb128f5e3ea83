package nl.talrovio.nowindcompanion

/** Metadata for a Nowind API package. */
data class NowindApiHeader(
    /** Package size in bytes, if known. */
    val size: Long?,
    /** Number of disk images. */
    val disks: Int,
)
