package nl.talrovio.nowindcompanion.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One labelled row of information. */
internal data class Info(
    val icon: ImageVector,
    val label: String,
    val value: String,
)
