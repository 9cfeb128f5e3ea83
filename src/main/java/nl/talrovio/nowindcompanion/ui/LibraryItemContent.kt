/*
 * Renders one row of a lazy list of library files as a Material 3 list item, chosen by index. Each
 * instance holds the file list, the hosted disk name, the image marks, the library and a report
 * callback. A file counts as hosted when its name equals hostedDisk; that bolds the name, switches
 * the badge colors and disables the host button. The supporting line joins the size, a working
 * marker and the DOS2 state, leaving out absent parts. The trailing actions hand the file to
 * LibraryMenu and to library.host.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import nl.talrovio.nowindcompanion.DiskLibrary
import nl.talrovio.nowindcompanion.LibraryFile
import nl.talrovio.nowindcompanion.ReportTarget
import nl.talrovio.nowindcompanion.formatSize
import nl.talrovio.nowindcompanion.hasRomExtension
import nl.talrovio.nowindcompanion.sizeText

class LibraryItemContent(
    private val items: List<LibraryFile>,
    private val hostedDisk: String?,
    private val marks: ImageMarks,
    private val library: DiskLibrary,
    private val onReport: (ReportTarget) -> Unit
) {
    /**
     * An extension on LazyItemScope so it can be called from lazy item content; index must lie
     * within items, or items[index] throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val file = items[index]
        // Hosting is decided by name equality only, so any two files sharing a name would both
        // show as hosted.
        val isHosted = file.name == hostedDisk
        ListItem(
            headlineContent = { ExpandableName(file.name, if (isHosted) FontWeight.SemiBold else null) },
            supportingContent = {
                val dos2 = when (marks.imageDos2[file.name]) {
                    // A file with no entry in imageDos2 yields null and drops this part, so a
                    // marked working file with DOS2 enabled reads size, "Working", then "DOS2 on",
                    // separated by dots.
                    true -> "DOS2 on"
                    false -> "DOS2 off"
                    null -> null
                }
                val working = if (file.name in marks.working) "Working" else null
                Text(
                    listOfNotNull(file.sizeText(), working, dos2).joinToString("  ·  ")
                )
            },
            leadingContent = {
                val (bg, fg) = if (isHosted) hostingBadgeColors() else downloadedBadgeColors()
                val icon = if (hasRomExtension(file.name)) Icons.Rounded.Memory else Icons.Rounded.Save
                IconBadge(
                    icon = icon,
                    containerColor = bg,
                    contentColor = fg
                )
            },
            trailingContent = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Keyed on onReport and file, so the same lambda is kept across recompositions
                    // until either changes.
                    val onReportItem = remember(onReport, file) {
                        { onReport(ReportTarget(file.name, formatSize(file.size))) }
                    }
                    LibraryMenu(
                        file = file,
                        isHosted = isHosted,
                        library = library,
                        marks = marks,
                        onReport = onReportItem
                    )
                    // Keyed on library and file; the enabled flag below stops this button from
                    // re-hosting the file that is already hosted.
                    val onHostFile = remember(library, file) { { library.host(file) } }
                    FilledTonalIconButton(
                        onClick = onHostFile,
                        enabled = !isHosted
                    ) {
                        Icon(Icons.Rounded.Usb, contentDescription = "Host")
                    }
                }
            },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background)
        )
    }
}
