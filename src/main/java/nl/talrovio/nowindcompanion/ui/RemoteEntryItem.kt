/*
 * Draws the remote entry at a list index. A directory becomes a folder row that opens through the
 * view model, and a file becomes a disk row. The file's state comes from the passed collections:
 * download, hosting and marks are looked up by file name, while queue and progress are looked up
 * by URL. Its buttons call the disk library to download, queue or cancel.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.talrovio.nowindcompanion.DiskLibrary
import nl.talrovio.nowindcompanion.DownloadProgress
import nl.talrovio.nowindcompanion.LibraryFile
import nl.talrovio.nowindcompanion.RemoteEntry

@Composable
internal fun LazyItemScope.RemoteEntryItem(
    items: List<RemoteEntry>,
    viewModel: BrowseViewModel,
    downloaded: Map<String, LibraryFile>,
    hostedDisk: String?,
    marks: ImageMarks,
    queued: Set<String>,
    progress: DownloadProgress?,
    library: DiskLibrary,
    onReport: (RemoteEntry) -> Unit,
    index: Int,
) {
    val e = items[index]
    if (e.isDirectory) {
        FolderRow(e, { viewModel.open(e) })
    } else {
        val local = downloaded[e.fileName]
        val hosted = e.fileName == hostedDisk
        val marked = e.fileName in marks.working
        val isQueued = e.url in queued
        // Only pass the progress along when it belongs to this entry
        val dlProgress = progress?.takeIf { it.request.entry.url == e.url }
        DiskRow(
            entry = e,
            local = local,
            hosted = hosted,
            marked = marked,
            queued = isQueued,
            progress = dlProgress,
            onDownload = { library.downloadAndHost(e) },
            onQueue = { library.enqueue(e) },
            onRemove = { library.cancel(e) },
            onReport = { onReport(e) },
        )
    }
}
