/*
 * Shows one filter chip for the archive type at a list index. The chip is selected when that type
 * matches the current archive type, and a click sends the type to the view model.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import nl.talrovio.nowindcompanion.ArchiveType

@Composable
internal fun LazyItemScope.ArchiveTypeChipItem(
    items: Array<ArchiveType>,
    viewModel: BrowseViewModel,
    archiveType: State<ArchiveType?>,
    index: Int,
) {
    // An index outside items throws here, before any chip is drawn.
    val type = items[index]
    FilterChip(
        selected = type == archiveType.value,
        onClick = { viewModel.setArchiveType(type) },
        label = {
            Text(
                when (type) {
                    ArchiveType.Disks -> "Disks"
                    ArchiveType.Roms -> "ROMs"
                }
            )
        },
    )
}
