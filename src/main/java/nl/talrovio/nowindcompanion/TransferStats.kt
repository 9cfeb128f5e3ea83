package nl.talrovio.nowindcompanion

import kotlin.math.max
import kotlin.math.sqrt

data class TransferStats(
    val count: Int = 0,
    val totalBytes: Long = 0,
    val mean: Double = 0.0,
    private val m2: Double = 0.0,
    val maximum: Double = 0.0,
) {
    /**
     * Sample standard deviation (divides by count - 1); null until two transfers are recorded.
     */
    val standardDeviation: Double?
        get() = if (count >= 2) sqrt(m2 / (count - 1)) else null

    /** Returns a new [TransferStats] with [bytes] recorded over [nanos]. Transfers without
     *  both counts are not measurable and are ignored. */
    fun add(bytes: Long, nanos: Long): TransferStats {
        if (bytes <= 0 || nanos <= 0) return this
        // Example: 2048 bytes in 500,000,000 ns gives 2.0 KB / 0.5 s = 4.0 KB/s.
        val kbPerSecond = bytes / 1024.0 / (nanos / 1e9)
        val newCount = count + 1
        // Welford's online algorithm
        val delta = kbPerSecond - mean
        val newMean = mean + delta / newCount
        return TransferStats(
            count = newCount,
            totalBytes = totalBytes + bytes,
            mean = newMean,
            m2 = m2 + delta * (kbPerSecond - newMean),
            maximum = max(maximum, kbPerSecond),
        )
    }
}

/**
 * Null shows a dash; String.format uses the default locale, so the decimal separator can be a
 * comma.
 */
fun formatSpeed(kbPerSecond: Double?): String =
    kbPerSecond?.let { "%.1f KB/s".format(it) } ?: "–"
