package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import nl.talrovio.nowindcompanion.DiskLibrary
import nl.talrovio.nowindcompanion.LibraryFile

/**
 * The menu of a library row: mark as working, DOS2 on or off for this image, report and delete.
 * The hosted file is not offered for deleting.
 */
@Composable
fun LibraryMenu(
    file: LibraryFile,
    isHosted: Boolean,
    library: DiskLibrary,
    marks: ImageMarks,
    onReport: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val working = file.name in marks.working
    // An image without a DOS2 setting of its own follows the default.
    val dos2 = marks.imageDos2[file.name] ?: marks.defaultDos2

    // The menu sits in the same Box as the button so it anchors to it.
    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Rounded.MoreVert, contentDescription = "More")
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            DropdownMenuItem(
                text = { Text(if (working) "Not marked as working" else "Mark as working") },
                leadingIcon = { Icon(Icons.Rounded.CheckCircle, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    marks.onWorking(file.name, !working)
                },
            )
            DropdownMenuItem(
                text = { Text(if (dos2) "DOS2 off for this image" else "DOS2 on for this image") },
                leadingIcon = { Icon(Icons.Rounded.Settings, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    marks.onImageDos2(file.name, !dos2)
                },
            )
            DropdownMenuItem(
                text = { Text("Report as not working") },
                leadingIcon = { Icon(Icons.Rounded.BugReport, contentDescription = null) },
                onClick = {
                    menuOpen = false
                    onReport()
                },
            )
            DropdownMenuItem(
                text = { Text("Delete") },
                leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
                enabled = !isHosted,
                onClick = {
                    menuOpen = false
                    library.delete(file)
                },
            )
        }
    }
}

/** A name in two lines at most; a tap shows it whole, and another folds it again. */
@Composable
fun ExpandableName(name: String, fontWeight: FontWeight?) {
    var expanded by remember { mutableStateOf(false) }
    Text(
        text = name,
        fontWeight = fontWeight,
        maxLines = if (expanded) Int.MAX_VALUE else 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.clickable { expanded = !expanded },
    )
}
