/*
 * Keeps pending download requests in order, at most one per url, and hands them out from the
 * front.
 */
package nl.talrovio.nowindcompanion

/** Pending downloads, at most one per url. */
class DownloadQueue {
    private val items = ArrayDeque<DownloadRequest>()

    val pending: List<DownloadRequest>
        get() = items.toList()

    operator fun contains(url: String): Boolean = items.any { it.entry.url == url }

    fun enqueue(entry: RemoteEntry): Boolean {
        // A url that is already queued is not added again, and its existing request keeps its
        // flag.
        if (contains(entry.url)) return false
        items.addLast(DownloadRequest(entry, hostWhenDone = false))
        return true
    }

    fun enqueueFirst(entry: RemoteEntry) {
        // Removing first keeps one request per url, so a queued request moves to the front with
        // hostWhenDone set.
        remove(entry.url)
        items.addFirst(DownloadRequest(entry, hostWhenDone = true))
    }

    fun remove(url: String) {
        items.removeAll { it.entry.url == url }
    }

    fun next(): DownloadRequest? = items.removeFirstOrNull()
}
