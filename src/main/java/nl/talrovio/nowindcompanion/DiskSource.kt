/*
 * Describes a disk source by URL and kind, with enabled and built-in flags; its label reads
 * "default" for built-in sources, otherwise the shortened URL.
 */
package nl.talrovio.nowindcompanion

data class DiskSource(
    val url: String,
    val kind: SourceKind,
    val enabled: Boolean = true,
    val builtIn: Boolean = false
) {
    val label: String get() = if (builtIn) "default" else shortUrl(url)
}
