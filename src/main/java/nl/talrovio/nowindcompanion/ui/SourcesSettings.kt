/*
 * Shows the settings screen's list of disk image sources and the dialog for adding a source or
 * setting the default one. SourceRows draws one row per DiskSource it receives and keeps two flags
 * that decide which dialog is open. It reports every change through its callbacks and never edits
 * the list itself. SourceDialog holds the typed text and the state of one check. check()
 * normalizes the text, runs detectSource on the IO dispatcher and stores either the Detection or
 * an error message, and the confirm button picks its action from that state.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Api
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nl.talrovio.nowindcompanion.Detection
import nl.talrovio.nowindcompanion.DiskSource
import nl.talrovio.nowindcompanion.SourceKind
import nl.talrovio.nowindcompanion.detectSource
import nl.talrovio.nowindcompanion.expandSourceName
import nl.talrovio.nowindcompanion.normalizeSourceUrl
import nl.talrovio.nowindcompanion.shortUrl

/**
 * The when has no else, so adding a SourceKind value stops compilation until it gets an icon here.
 */
private fun SourceKind.icon(): ImageVector = when (this) {
    SourceKind.NowindApi -> Icons.Rounded.Api
    SourceKind.DirectoryListing -> Icons.Rounded.FolderOpen
    SourceKind.WebPage -> Icons.Rounded.Language
}

/**
 * The disk image source rows of the settings screen: a row per source with
 * its kind, an edit or delete button and an enable switch, followed by the
 * "add source" button and its dialogs. [defaultName] is the name set for the
 * built-in default source, blank when unset. These build on the column's scope.
 */
@Composable
fun ColumnScope.SourceRows(
    sources: List<DiskSource>,
    defaultName: String,
    onEnabled: (DiskSource, Boolean) -> Unit,
    onRemove: (DiskSource) -> Unit,
    onAdd: (DiskSource) -> Unit,
    onEditDefault: (String, SourceKind) -> Unit,
) {
    // Each flag is set by a button and cleared by that dialog's dismiss or confirm. When a flag
    // turns false the dialog leaves composition, so reopening it starts from fresh state.
    var showAdd by remember { mutableStateOf(false) }
    var editingDefault by remember { mutableStateOf(false) }
    sources.forEach { source ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(source.kind.icon())
            Spacer(Modifier.width(16.dp))
            // The weight makes the text column take the remaining width, pushing the edit or
            // delete button and the switch to the row's end.
            Column(Modifier.weight(1f)) {
                // The default source shows its label; added ones show the
                // host part of their url.
                Text(
                    if (source.builtIn) source.label
                    else shortUrl(source.url).substringBefore('/'),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The built-in row's subtitle shows the chosen default name, or "not set" when it
                // is blank. It does not show the source's own url.
                if (source.builtIn) {
                    val display = defaultName.ifBlank { "not set" }
                    Text(
                        "${shortUrl(display)}  ·  ${source.kind.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // The subtitle is the part after the first slash of the shortened url. If
                    // shortUrl gave "host.example/msx/disks", the title is "host.example" and this
                    // shows "msx/disks". With no slash, substringAfter returns its "" fallback,
                    // which becomes "/".
                    Text(
                        "${shortUrl(source.url).substringAfter('/', "").ifEmpty { "/" }}  ·  ${source.kind.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The built-in source can only be edited and user sources can only be removed, so each
            // row gets exactly one of the two buttons.
            if (source.builtIn) {
                IconButton(onClick = { editingDefault = true }) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                }
            } else {
                // Removal goes straight to the caller with no confirmation step.
                IconButton(onClick = { onRemove(source) }) {
                    Icon(Icons.Rounded.Delete, contentDescription = "Remove ${source.label}")
                }
            }
            // The switch only shows source.enabled. It moves only after the caller updates the
            // list passed back in.
            Switch(
                checked = source.enabled,
                onCheckedChange = { onEnabled(source, it) },
                // An unset default has nothing to search, so its switch is disabled.
                enabled = !source.builtIn || defaultName.isNotBlank(),
            )
        }
    }
    TextButton(
        onClick = { showAdd = true },
        modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Add source")
    }
    // The dialog's raw text is ignored here. The new DiskSource is built from the detected url and
    // kind, or from the checked url as a web page when the user confirms "anyway".
    if (showAdd) {
        SourceDialog(
            title = "Add disk image source",
            confirmLabel = "Add",
            onDismiss = { showAdd = false },
            onConfirm = { _, url, kind ->
                onAdd(DiskSource(url, kind))
                showAdd = false
            },
        )
    }
    // The default-source dialog starts from the current name and hands back the typed text itself,
    // not the resolved url, together with the detected kind.
    if (editingDefault) {
        SourceDialog(
            title = "Default source",
            confirmLabel = "Save",
            initialText = defaultName,
            // Short names in the field are expanded on check.
            normalize = ::expandSourceName,
            onDismiss = { editingDefault = false },
            onConfirm = { text, _, kind ->
                onEditDefault(text, kind)
                editingDefault = false
            },
        )
    }
}

/**
 * Dialog that checks a typed URL before accepting it: the URL is probed and
 * its [SourceKind] detected. Shared by adding a user source and editing the
 * default one.
 */
@Composable
private fun SourceDialog(
    title: String,
    confirmLabel: String,
    initialText: String = "",
    normalize: (String) -> String = ::normalizeSourceUrl,
    onDismiss: () -> Unit,
    onConfirm: (text: String, url: String, kind: SourceKind) -> Unit,
) {
    // Remembered state keeps the field text and check result across recompositions while this
    // dialog stays open.
    var text by remember { mutableStateOf(initialText) }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null once the field was checked and whatever is found there detected.
    var detection by remember { mutableStateOf<Detection?>(null) }
    // Holds the normalized text of the last check; only the "anyway" button reads it.
    var checkedUrl by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Detection is not cleared here: the Check button is only offered while detection is null.
    fun check() {
        if (text.isBlank()) return
        val entered = normalize(text)
        checkedUrl = entered
        checking = true
        error = null
        scope.launch {
            try {
                // The probe runs off the main thread. Its result is assigned back on the
                // composition's scope, which drives the dialog's UI, unless the text was edited
                // meanwhile.
                val found = withContext(Dispatchers.IO) { detectSource(entered) }
                // text is read when the probe returns. If the user edited the field meanwhile, the
                // result is dropped. For example, checking "a" and then typing "ab" makes
                // normalize("ab") differ from entered. Editing back to the same text lets the
                // result through.
                if (normalize(text) == entered) detection = found
            } catch (e: Exception) {
                // Some exceptions have no message, so toString() is used to always show something.
                if (normalize(text) == entered) error = e.message ?: e.toString()
            } finally {
                // This runs even when the result was dropped, so the spinner stops and Check
                // becomes usable again.
                checking = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val found = detection
            if (found != null) {
                // Both the raw text and the detected url are passed. Each caller uses only the one
                // it needs.
                TextButton(onClick = { onConfirm(text, found.url, found.kind) }) {
                    Text(confirmLabel)
                }
            } else if (error != null) {
                // The check failed: allow accepting it as a web page anyway.
                TextButton(onClick = { onConfirm(text, checkedUrl, SourceKind.WebPage) }) {
                    Text("$confirmLabel anyway")
                }
            } else {
                // Disabled while a probe runs, so only one check is ever in flight from this
                // dialog.
                TextButton(onClick = ::check, enabled = text.isNotBlank() && !checking) {
                    Text("Check")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "A Nowind API, a web server directory or a web page that links to ." +
                        "zip or .dsk files. The kind is detected automatically.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Any edit clears the previous outcome, which turns the confirm button back into
                // Check.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        detection = null
                        error = null
                    },
                    label = { Text("URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                val found = detection
                // Checking is tested first. check() clears the error, and detection is already
                // null whenever Check can be pressed, so only the spinner shows during a probe.
                when {
                    checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text("Checking…")
                    }
                    // entries comes from the Detection as found by detectSource.
                    found != null -> Text(
                        "Found a ${found.kind.label.lowercase()} " +
                            "with ${found.entries} entries.",
                        color = MaterialTheme.colorScheme.primary,
                    )
                    error != null -> Text(
                        "Could not read it: $error",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // With spacedBy(12.dp), this zero-height child adds one more 12 dp gap below the
                // last visible item.
                Spacer(Modifier.height(0.dp))
            }
        },
    )
}
