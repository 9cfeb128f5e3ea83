package nl.talrovio.nowindcompanion.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One row in a menu. */
data class MenuEntry(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
