/*
 * A queued remote entry and its hostWhenDone flag.
 */
package nl.talrovio.nowindcompanion

data class DownloadRequest(
    val entry: RemoteEntry,
    val hostWhenDone: Boolean,
)
