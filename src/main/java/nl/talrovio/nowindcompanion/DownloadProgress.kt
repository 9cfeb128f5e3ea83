/*
 * Progress of one download request, counted in bytes.
 */
package nl.talrovio.nowindcompanion

data class DownloadProgress(
    val request: DownloadRequest,
    val bytes: Long,
    val total: Long,
) {
    /**
     * Null when total is 0 or less; otherwise bytes over total, clamped to 0..1.
     */
    val fraction: Float?
        get() = if (total > 0L) (bytes.toFloat() / total).coerceIn(0f, 1f) else null
}
