package nl.talrovio.nowindcompanion

/**
 * Speeds of recent transfers over a sliding time window, for a live speed readout.
 */
class RecentTransfers(private val windowNanos: Long = 20_000_000_000L) {
    /** One measured burst and when its measurement ended. */
    private class Sample(val end: Long, val bytes: Long, val nanos: Long)

    /**
     * Oldest first; prune relies on add appending in order of end time.
     */
    private val samples = ArrayDeque<Sample>()

    @Synchronized
    fun add(bytes: Long, nanos: Long, now: Long = System.nanoTime()) {
        // Ignore anything that measured nothing.
        if (bytes <= 0 || nanos <= 0) return
        samples.addLast(Sample(now, bytes, nanos))
        prune(now)
    }

    /**
     * Speed in KiB/s over the retained measurements, or null when nothing was measured in the
     * window. The active speed is total bytes over total transfer time, so time between
     * blocks never counts.
     */
    @Synchronized
    fun activeSpeed(now: Long = System.nanoTime()): Double? {
        // Prune before summing, so samples older than the window never count.
        prune(now)
        val totalNanos = samples.sumOf { it.nanos }
        if (totalNanos <= 0) return null
        // For example, 1,048,576 bytes over a total of 0.5 s gives 2048 KiB/s.
        return samples.sumOf { it.bytes } / 1024.0 / (totalNanos / 1e9)
    }

    @Synchronized
    fun clear() {
        samples.clear()
    }

    private fun prune(now: Long) {
        // Samples are kept while at most windowNanos old (20 s by default).
        while (samples.isNotEmpty() && now - samples.first().end > windowNanos) {
            samples.removeFirst()
        }
    }
}
