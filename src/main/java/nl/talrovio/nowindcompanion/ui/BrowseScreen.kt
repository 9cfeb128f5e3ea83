package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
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
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Two-tab browser: "Archive" lists remote disk images from the enabled sources;
 * the downloads tab lists what's already on this device.
 */
@Composable
fun BrowseScreen(
    browseViewModel: BrowseViewModel,
    downloadsViewModel: DownloadsViewModel,
) {
    val state by browseViewModel.uiState.collectAsStateWithLifecycle()
    val downloads by downloadsViewModel.downloads.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()

    // Bring the list back to the top when the tab or the listing changes.
    LaunchedEffect(state.tab, state.entries.firstOrNull()) {
        listState.scrollToItem(0)
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { browseViewModel.bootWithoutDisk() }) {
                Icon(Icons.Rounded.Eject, "Boot without disk")
            }
            // The indicator position comes from the enum ordinal, so BrowseTab must declare
            // ARCHIVE before DOWNLOADS to match the order of the Tab calls below; reordering the
            // enum moves the indicator to the wrong tab.
            TabRow(
                selectedTabIndex = state.tab.ordinal,
                modifier = Modifier.weight(1f),
            ) {
                Tab(
                    selected = state.tab == BrowseTab.ARCHIVE,
                    onClick = { browseViewModel.selectTab(BrowseTab.ARCHIVE) },
                    text = { Text("Archive") },
                )
                Tab(
                    selected = state.tab == BrowseTab.DOWNLOADS,
                    onClick = { browseViewModel.selectTab(BrowseTab.DOWNLOADS) },
                    text = { Text("Downloads (${downloads.size})") },
                )
            }
        }
        // Both panes get the same LazyListState, so a switched tab would open at the old scroll
        // offset unless the effect above resets it.
        when (state.tab) {
            BrowseTab.ARCHIVE -> ArchivePane(state, browseViewModel, downloadsViewModel, listState)
            BrowseTab.DOWNLOADS -> DownloadsPane(downloads, downloadsViewModel, listState)
        }
    }
}

@Composable
private fun ArchivePane(
    state: BrowseUiState,
    browseViewModel: BrowseViewModel,
    downloadsViewModel: DownloadsViewModel,
    listState: LazyListState,
) {
    Column(Modifier.fillMaxSize()) {
        LazyRow(
            contentPadding = PaddingValues(vertical = 4.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A leading spacer item rather than start padding, so the gap scrolls away with the
            // chips.
            item { Spacer(Modifier.width(8.dp)) }
            // Chip keys must be unique per source id; a LazyRow with duplicate keys throws at
            // composition.
            items(state.sources, key = { it.id }) { source ->
                FilterChip(
                    selected = source.enabled,
                    onClick = { browseViewModel.toggleSource(source) },
                    label = { Text(source.name) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }

        // A null current location is the root, so Up is only offered below it.
        if (state.current != null) {
            IconButton(onClick = { browseViewModel.navigateUp() }) {
                Icon(Icons.Rounded.ArrowUpward, contentDescription = "Up")
            }
            HorizontalDivider()
        }

        OutlinedTextField(
            value = state.filter,
            onValueChange = browseViewModel::setFilter,
            label = { Text("Filter") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                if (state.filter.isNotEmpty()) {
                    IconButton(onClick = { browseViewModel.setFilter("") }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Clear filter")
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )

        // Branch order matters. The spinner shows only while nothing is listed yet, so a reload
        // keeps the old entries on screen. The error branch comes before the empty checks so a
        // failed load is never reported as "no sources". An empty entries list is read as no
        // enabled sources, while an empty visibleEntries list with entries present means the
        // filter excluded everything.
        when {
            state.isLoading && state.entries.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            state.error != null -> Box(
                Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = state.error,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = browseViewModel::retry) { Text("Retry") }
                }
            }

            state.entries.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "No disk image sources are enabled.\nAdd or enable one in Settings.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            state.visibleEntries.isEmpty() -> Box(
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
                // Rows are keyed by path, so paths must be unique within one listing; duplicate
                // keys make LazyColumn throw.
                items(state.visibleEntries, key = { it.path }) { entry ->
                    EntryRow(
                        entry = entry,
                        downloadJob = downloadsViewModel.downloadFor(entry.path),
                        onOpen = { browseViewModel.open(entry) },
                        onDownload = { downloadsViewModel.download(entry) },
                        onCancelDownload = { downloadsViewModel.cancelDownload(entry.path) },
                        onAddToQueue = { browseViewModel.addToQueue(entry) },
                        onReportBroken = { downloadsViewModel.reportBroken(entry.path) },
                    )
                }
            }
        }
    }
}

@Composable
private fun DownloadsPane(
    downloads: List<LocalDownload>,
    downloadsViewModel: DownloadsViewModel,
    listState: LazyListState,
) {
    // An empty list gets a message and an early return, so the LazyColumn is never composed
    // without items.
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
        // Keyed by uri so each row's remembered menu state follows its item when the list changes
        // instead of staying at a position.
        items(downloads, key = { it.uri }) { item ->
            var menuOpen by remember { mutableStateOf(false) }

            Box {
                ListItem(
                    headlineContent = {
                        Text(
                            text = item.name,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    overlineContent = if (item.working) {
                        { Text("Working") }
                    } else {
                        null
                    },
                    supportingContent = { Text(formatSize(item.sizeBytes)) },
                    trailingContent = {
                        IconButton(
                            onClick = { downloadsViewModel.hostFile(item) },
                            enabled = downloadsViewModel.canHost(item),
                        ) {
                            Icon(
                                Icons.Rounded.PlayArrow,
                                contentDescription = "Host",
                            )
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        onClick = { downloadsViewModel.hostFile(item) },
                        onLongClick = { menuOpen = true },
                    ),
                )

                // The menu sits in the same Box as the row so it anchors to the long-pressed item.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    DropdownMenuItem(
                        text = { Text("Report as not working") },
                        leadingIcon = {
                            Icon(Icons.Rounded.BugReport, contentDescription = null)
                        },
                        onClick = {
                            menuOpen = false
                            downloadsViewModel.reportBroken(item)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        leadingIcon = {
                            Icon(Icons.Rounded.Delete, contentDescription = null)
                        },
                        onClick = {
                            menuOpen = false
                            downloadsViewModel.delete(item, false)
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun EntryRow(
    entry: FileEntry,
    downloadJob: DownloadJob?,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onAddToQueue: () -> Unit,
    onReportBroken: () -> Unit,
) {
    // For files the leading badge doubles as download-progress ring;
    // long-press opens the row's menu.
    val progress = when (downloadJob) {
        is DownloadJob.Running -> downloadJob.percent / 100f
        DownloadJob.Starting -> -1f
        is DownloadJob.Done, null -> null
    }
    var menuOpen by remember { mutableStateOf(false) }

    Box {
        ListItem(
            headlineContent = {
                Text(
                    text = entry.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            supportingContent = formatSize(entry.sizeBytes)?.let { size -> { Text(size) } },
            leadingContent = if (entry.isDirectory) {
                { IconBadge(Icons.Rounded.Folder) }
            } else {
                { ProgressBadge(Icons.Rounded.Eject, progress) }
            },
            trailingContent = when {
                // The running check comes before the download branch, so a row with a download in
                // flight offers cancel instead of starting a second download.
                entry.rehostable && downloadJob is DownloadJob.Running -> ({
                    IconButton(onClick = onCancelDownload) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cancel download")
                    }
                })
                // Directories and non-rehostable files get no trailing action.
                !entry.isDirectory && entry.rehostable -> ({
                    IconButton(onClick = onDownload) {
                        Icon(Icons.Rounded.PlayArrow, contentDescription = "Download and host")
                    }
                })
                else -> null
            },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = {
                    if (entry.isDirectory) onOpen() else if (entry.rehostable) onDownload()
                },
                onLongClick = { menuOpen = true },
            ),
        )

        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            // Only rehostable entries can be queued; reporting is offered for every row, including
            // directories.
            if (entry.rehostable) {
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
                        onAddToQueue()
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("Report as not working") },
                leadingIcon = {
                    Icon(Icons.Rounded.BugReport, contentDescription = null)
                },
                onClick = {
                    menuOpen = false
                    onReportBroken()
                },
            )
        }
    }
}

@Composable
private fun ProgressBadge(imageVector: ImageVector, progress: Float? = null) {
    // The box and both rings share the 40 dp size, so the icon stays centred inside the ring.
    Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = imageVector, contentDescription = null)
        when {
            // Null means no download is tracked, and only the icon is drawn.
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
