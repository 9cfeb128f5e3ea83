/*
 * Compose UI for browsing disk images, with one tab for a remote archive and one for files already
 * on the device. BrowseScreen holds the tab, the report target and a snackbar host. It reads the
 * archive listing from BrowseViewModel and the downloaded files from DiskLibrary, then hands one
 * shared list state to whichever pane is shown. ArchivePane combines the view model's source,
 * folder stack, filters and listing with the library's files, pending queue and progress. From
 * these it picks exactly one of the loading, error, no-sources, empty or list views. DiskRow turns
 * one remote entry's flags into a status line, a progress ring drawn by ProgressBadge, a single
 * trailing action and a long-press menu.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Eject
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import nl.talrovio.nowindcompanion.DiskLibrary
import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.DownloadProgress
import nl.talrovio.nowindcompanion.LibraryFile
import nl.talrovio.nowindcompanion.MsxFilter
import nl.talrovio.nowindcompanion.ArchiveType
import nl.talrovio.nowindcompanion.RemoteEntry
import nl.talrovio.nowindcompanion.ReportTarget
import nl.talrovio.nowindcompanion.SkipDisk
import nl.talrovio.nowindcompanion.SourceKind
import nl.talrovio.nowindcompanion.searchEntries
import nl.talrovio.nowindcompanion.sourceNameOf

// The tabs of the browse screen, in the order they are laid out.
enum class BrowseTab { ARCHIVE, DOWNLOADS }

/**
 * Two-tab browser: "Archive" lists remote disk images from the enabled sources;
 * the downloads tab lists what's already on this device.
 */
@Composable
fun BrowseScreen(
    library: DiskLibrary,
    librarySources: List<DiskSource>,
    disk: String?,
    skipDisk: SkipDisk,
    onSetSkipDisk: (SkipDisk) -> Unit,
    commands: Long,
    marks: ImageMarks,
    buildReport: (ReportTarget, String) -> String,
    onBack: () -> Unit,
) {
    // viewModel() ties the view model to the nearest ViewModelStoreOwner, so the listing, source,
    // stack and filter it holds outlive recomposition. The tab survives recreation through
    // rememberSaveable, but the report target and snackbar state use plain remember and are lost.
    val browseViewModel: BrowseViewModel = viewModel()
    var tab by rememberSaveable { mutableStateOf(BrowseTab.ARCHIVE) }
    val listing by browseViewModel.listing.collectAsStateWithLifecycle()
    val downloads by library.files.collectAsStateWithLifecycle()
    // Both panes get this same state, and the effect below scrolls it to the top whenever the tab
    // or listing changes, so a scroll position never carries over from one tab to the other.
    val listState = rememberLazyListState()
    // A non-null target shows ReportDialog at the end of this function. onReport sets it, and the
    // dialog's dismiss callback clears it back to null.
    var report by remember { mutableStateOf<ReportTarget?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // Bring the list back to the top when the tab or the listing changes.
    LaunchedEffect(tab, listing) {
        listState.scrollToItem(0)
    }
    // Runs on first composition and again whenever the caller passes a list that is not equal to
    // the previous one, pushing the current sources into the view model.
    LaunchedEffect(librarySources) { browseViewModel.setSources(librarySources) }
    // Each message is shown at once, replacing the one still on screen.
    LaunchedEffect(library) { library.events.collect { launch { showSnackbarReplacing(snackbar, it) } } }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back")
            }
            // This button only asks the caller for NextBoot; the banner below follows whatever
            // skipDisk the caller passes back in.
            IconButton(onClick = { onSetSkipDisk(SkipDisk.NextBoot) }) {
                Icon(Icons.Rounded.Eject, "Boot without disk")
            }
            // The selected index is the enum ordinal, so the order of the BrowseTab values must
            // match the order of the Tab calls below.
            TabRow(
                selectedTabIndex = tab.ordinal,
                modifier = Modifier.weight(1f),
            ) {
                Tab(
                    selected = tab == BrowseTab.ARCHIVE,
                    onClick = { tab = BrowseTab.ARCHIVE },
                    text = { Text("Archive") },
                )
                Tab(
                    selected = tab == BrowseTab.DOWNLOADS,
                    onClick = { tab = BrowseTab.DOWNLOADS },
                    text = { Text("Downloads (${downloads.size})") },
                )
            }
        }
        // NextBoot is set by the eject button; the boot turns it into ThisBoot.
        when (skipDisk) {
            SkipDisk.NextBoot -> Text("No disk at the next boot", Modifier.padding(horizontal = 16.dp))
            SkipDisk.ThisBoot -> Text("Booted without disk", Modifier.padding(horizontal = 16.dp))
            SkipDisk.Off -> Unit
        }
        // A single callback serves both panes; it only stores the target, and showing the dialog
        // happens at the end of BrowseScreen.
        val onReport: (ReportTarget) -> Unit = { report = it }
        Box(Modifier.fillMaxSize()) {
            when (tab) {
                BrowseTab.ARCHIVE -> ArchivePane(listing, browseViewModel, library, librarySources, disk, marks, onReport, listState)
                // LibraryItemContent is rebuilt on every recomposition from the current downloads,
                // disk, marks, library and report callback.
                BrowseTab.DOWNLOADS -> DownloadsPane(downloads, LibraryItemContent(downloads, disk, marks, library, onReport), listState)
            }
            // The host is placed after the pane inside the Box, so snackbars draw over the bottom
            // of the list rather than pushing it up.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
    // The dialog sits outside the Column, so it can appear over either tab.
    report?.let { ReportDialog(it, buildReport) { report = null } }
}

@Composable
private fun ArchivePane(
    listing: ListingState,
    browseViewModel: BrowseViewModel,
    library: DiskLibrary,
    librarySources: List<DiskSource>,
    disk: String?,
    marks: ImageMarks,
    onReport: (ReportTarget) -> Unit,
    listState: LazyListState,
) {
    val source by browseViewModel.source.collectAsStateWithLifecycle()
    val stack by browseViewModel.stack.collectAsStateWithLifecycle()
    val msxFilter by browseViewModel.msxFilter.collectAsStateWithLifecycle()
    // Kept as a State object instead of being read with by, and passed as is to
    // ArchiveTypeChipItem, which reads the value itself.
    val archiveType = browseViewModel.archiveType.collectAsStateWithLifecycle()
    val filter by browseViewModel.filter.collectAsStateWithLifecycle()
    val files by library.files.collectAsStateWithLifecycle()
    val pending by library.pending.collectAsStateWithLifecycle()
    val progress by library.progress.collectAsStateWithLifecycle()
    // Maps each downloaded file name to its LibraryFile for the rows; if two files share a name,
    // associateBy keeps the last one.
    val downloaded = files.associateBy { it.name }
    // Holds the urls of all pending downloads, so each row's queued check is a set lookup on its
    // own url.
    val queued = pending.map { it.entry.url }.toSet()
    val types = ArchiveType.values()
    val msxFilters = MsxFilter.values()
    // Any state other than Loaded gives an empty list. The search filter is applied again on every
    // recomposition rather than being cached.
    val entries = (listing as? ListingState.Loaded)?.entries.orEmpty()
    val visibleEntries = searchEntries(entries, filter)
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(vertical = 4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The leading spacer is a list item, so the 8dp start gap scrolls away with the chips.
            // A chip counts as selected when its url equals the current source's url, so two
            // sources with the same url light up together.
            item { Spacer(Modifier.width(8.dp)) }
            // Chips are keyed by their place in the list: the default source and an added one may
            // share a url, and a LazyRow with duplicate keys throws at composition.
            items(librarySources) { item ->
                FilterChip(
                    selected = item.url == source?.url,
                    onClick = { browseViewModel.select(item) },
                    label = { Text(item.label) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }

        // Only a Nowind API source lists by MSX filter and archive type.
        if (source?.kind == SourceKind.NowindApi) {
            // Archive type chips come first, then MSX filter chips, in one scrolling row. Both
            // groups are keyed by position in the enum's values().
            LazyRow(
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                items(types.size) { index ->
                    ArchiveTypeChipItem(types, browseViewModel, archiveType, index)
                }
                items(msxFilters.size) { index ->
                    MsxFilterChipItem(msxFilters, msxFilter, browseViewModel, index)
                }
            }
        }

        // The bottom of the stack is the source itself, so Up is only offered below it.
        if (stack.size > 1) {
            // The breadcrumb is built only from the bottom and top of the stack, and Up asks the
            // view model to step back one level.
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { browseViewModel.up() }) {
                    Icon(Icons.Rounded.ArrowUpward, contentDescription = "Up")
                }
                Text(pathSegments(stack.first(), stack.last()).joinToString(" / "))
            }
            HorizontalDivider()
        }

        // Every keystroke goes through setFilter; the visible list follows on the next
        // recomposition when searchEntries runs again.
        OutlinedTextField(
            value = filter,
            onValueChange = browseViewModel::setFilter,
            label = { Text("Filter") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                if (filter.isNotEmpty()) {
                    // The clear button appears only while the filter is non-empty; it sets the
                    // filter back to an empty string.
                    IconButton(onClick = { browseViewModel.setFilter("") }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Clear filter")
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )

        // Branch order matters. The error branch comes before the empty checks so a failed load is
        // never reported as "no sources". An empty source list means no enabled sources, while an
        // empty visibleEntries list means an empty folder or a filter that excluded everything.
        when {
            // While loading, the spinner replaces the whole list area.
            listing is ListingState.Loading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // Smart cast makes message readable here. Retry hands control back to the view model,
            // which is expected to move the listing back through Loading.
            listing is ListingState.Error -> Box(
                Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = listing.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = browseViewModel::retry) { Text("Retry") }
                }
            }

            // For example, with no sources and a Loaded listing with no entries, this message wins
            // over "Nothing here". With no sources and an Error listing, the error branch above
            // wins.
            librarySources.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "No disk image sources are enabled.\nAdd or enable one in Settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Reached when the folder is empty or the filter matches nothing. In the list branch
            // after it, each report target gets the entry's file name, its size or null when the
            // size text is empty, and a source name derived from its url.
            visibleEntries.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Nothing here",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            else -> LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = 8.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Rows are keyed by url, so urls must be unique within one listing; duplicate
                // keys make LazyColumn throw.
                items(visibleEntries.size, key = { visibleEntries[it].url }) { index ->
                    RemoteEntryItem(
                        visibleEntries,
                        browseViewModel,
                        downloaded,
                        disk,
                        marks,
                        queued,
                        progress,
                        library,
                        { onReport(ReportTarget(it.fileName, it.size.ifEmpty { null }, sourceNameOf(it.url))) },
                        index,
                    )
                }
            }
        }
    }
}

/**
 * Shows either a placeholder or a list of downloaded files; how each row draws itself is left to
 * the LibraryItemContent passed in.
 */
@Composable
private fun DownloadsPane(
    downloads: List<LibraryFile>,
    content: LibraryItemContent,
    listState: LazyListState,
) {
    // The early return skips the LazyColumn, so the shared list state has no list attached while
    // this tab is empty.
    if (downloads.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Nothing downloaded yet.\nQueue some from the archive.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        return
    }

    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Keyed by name so each row's remembered menu state follows its item when the list changes
        // instead of staying at a position.
        items(downloads.size, key = { downloads[it].name }) { index ->
            with(content) { invoke(index) }
        }
    }
}

/**
 * The whole row is clickable and calls onOpen. Long names wrap to two lines, then end in an
 * ellipsis.
 */
@Composable
internal fun FolderRow(entry: RemoteEntry, onOpen: () -> Unit) {
    ListItem(
        headlineContent = {
            Text(
                text = entry.name,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        leadingContent = { IconBadge(Icons.Rounded.Folder) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
    )
}

/**
 * The status line joins the present parts with a middle dot. For example, size "720K", a local
 * file and queued gives "720K  ·  Downloaded  ·  Queued". Hosted takes the place of Downloaded,
 * and with no parts at all there is no supporting line. The trailing slot shows cancel while a
 * download is queued or running, play when the entry is startable, and nothing otherwise. The ring
 * is null without progress and -1f when the fraction is unknown.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DiskRow(
    entry: RemoteEntry,
    local: LibraryFile?,
    hosted: Boolean,
    marked: Boolean,
    queued: Boolean,
    progress: DownloadProgress?,
    onDownload: () -> Unit,
    onQueue: () -> Unit,
    onRemove: () -> Unit,
    onReport: () -> Unit,
) {
    // The leading badge doubles as download-progress ring, indeterminate while the total is
    // unknown; long-press opens the row's menu.
    val ring = progress?.let { it.fraction ?: -1f }
    // Remembered per row, so it stays with its item only as long as the caller keys rows by a
    // stable key.
    var menuOpen by remember { mutableStateOf(false) }

    // The Box gives the DropdownMenu an anchor, so it opens over this row.
    Box {
        ListItem(
            headlineContent = {
                Text(
                    text = entry.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            supportingContent = listOfNotNull(
                entry.size.ifEmpty { null },
                if (hosted) "Hosted" else if (local != null) "Downloaded" else null,
                if (marked) "Working" else null,
                if (queued) "Queued" else null,
            ).joinToString("  ·  ").ifEmpty { null }?.let { text -> { Text(text) } },
            leadingContent = { ProgressBadge(Icons.Rounded.Eject, ring) },
            trailingContent = when {
                // The running and queued check comes before the download branch, so a row with a
                // download waiting or in flight offers cancel instead of starting a second download.
                progress != null || queued -> ({
                    // One onRemove callback serves both a queued download and one in flight.
                    IconButton(onClick = onRemove) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cancel download")
                    }
                })
                // ROMs too large to start get no trailing action.
                entry.startable -> ({
                    // Tapping the play button or the row itself both call onDownload, but only for
                    // startable entries. Other rows ignore taps and still open the menu on long
                    // press.
                    IconButton(onClick = onDownload) {
                        Icon(Icons.Rounded.PlayArrow, contentDescription = "Download and host")
                    }
                })
                else -> null
            },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = {
                    if (entry.startable) onDownload()
                },
                onLongClick = { menuOpen = true },
            ),
        )

        // Any dismiss, such as a tap outside, closes the menu without running an action.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // Only startable entries can be queued; reporting is offered for every image.
            if (entry.startable) {
                // The menu is closed before onQueue runs, so it does not stay open if the callback
                // changes the row.
                DropdownMenuItem(
                    text = { Text("Queue for download") },
                    leadingIcon = {
                        Icon(
                            Icons.AutoMirrored.Rounded.PlaylistAdd,
                            contentDescription = null,
                        )
                    },
                    onClick = {
                        menuOpen = false
                        onQueue()
                    },
                )
            }
            // Always offered, even for entries that cannot be started or queued.
            DropdownMenuItem(
                text = { Text("Report as not working") },
                leadingIcon = {
                    Icon(Icons.Rounded.BugReport, contentDescription = null)
                },
                onClick = {
                    menuOpen = false
                    onReport()
                },
            )
        }
    }
}

/**
 * The ring matches the 40dp box, so it circles the icon. Null draws only the icon, a negative
 * value draws an indeterminate ring, and anything else draws a determinate ring. For example, 0.25
 * fills a quarter of the circle.
 */
@Composable
private fun ProgressBadge(imageVector: ImageVector, progress: Float? = null) {
    Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = imageVector, contentDescription = null)
        when {
            // With no progress, nothing is drawn beyond the icon itself.
            progress == null -> Unit
            // A negative value means the download is starting: indeterminate ring.
            progress < 0f -> CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                strokeWidth = 2.dp,
            )

            else -> CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(40.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
