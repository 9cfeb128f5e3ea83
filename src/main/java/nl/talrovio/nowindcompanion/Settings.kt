package nl.talrovio.nowindcompanion

/** Immutable app settings. */
data class Settings(
    /** User-wide default for the DOS 2.0 option; see [dos2For]. */
    val enableDos2: Boolean = false,
    val debugEnabled: Boolean = false,
    val keepActive: Boolean = false,
    /** The hosted disk image, if any. */
    val hostedDisk: String? = null,
    /** Whether the default source is on, its display name, and what kind of source it is. */
    val defaultSourceEnabled: Boolean = true,
    val defaultSourceName: String = "",
    val defaultSourceKind: SourceKind = SourceKind.NowindApi,
    /** Configured disk sources, listed after the default source in [allSources]. */
    val sources: List<DiskSource> = emptyList(),
    /** Last-used firmware destination. */
    val firmwareSource: String = "",
    /** Last-used erase method for a firmware flash. */
    val firmwareErase: EraseMethod = EraseMethod.Chip,
    /** Names of sources considered working. */
    val working: Set<String> = emptySet(),
    /** Per-image override of the DOS 2.0 option; see [dos2For]. */
    val imageDos2: Map<String, Boolean> = emptyMap(),
    /** Where each image came from, keyed by image. */
    val origins: Map<String, String> = emptyMap(),
    val firmwareCache: FirmwareCache = FirmwareCache()
) {
    /** The default source followed by every configured [sources]. */
    val allSources: List<DiskSource>
        get() = listOf(defaultSource(defaultSourceName, defaultSourceKind, defaultSourceEnabled)) + sources

    /** Effective DOS 2.0 option for [image]: its own recorded choice, else the default. */
    fun dos2For(image: String?): Boolean = image?.let { imageDos2[it] } ?: enableDos2
}
