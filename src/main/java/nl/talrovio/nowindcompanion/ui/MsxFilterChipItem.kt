/*
 * Shows one filter chip for the MSX filter at a list index. The chip is selected when it equals
 * msxFilter, and a click passes that filter to setMsxFilter on the view model.
 */
package nl.talrovio.nowindcompanion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import nl.talrovio.nowindcompanion.MsxFilter

@Composable
internal fun LazyItemScope.MsxFilterChipItem(
    items: Array<MsxFilter>,
    msxFilter: MsxFilter,
    viewModel: BrowseViewModel,
    index: Int,
) {
    val filter = items[index]
    FilterChip(
        selected = filter == msxFilter,
        onClick = { viewModel.setMsxFilter(filter) },
        label = {
            Text(
                when (filter) {
                    // The when has no else branch, so a new filter value cannot compile until it
                    // gets a label here.
                    MsxFilter.All -> "All"
                    MsxFilter.Msx1 -> "MSX1"
                    MsxFilter.Msx2 -> "MSX2"
                    MsxFilter.Msx2Plus -> "MSX2+"
                    MsxFilter.TurboR -> "TurboR"
                }
            )
        },
    )
}
