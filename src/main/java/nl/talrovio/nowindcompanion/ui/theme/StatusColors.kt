package nl.talrovio.nowindcompanion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Green / amber / red status colors. Remapped by light vs dark themes so they
 * stay legible on the active surface.
 */
data class StatusColors(
    val ok: Color,
    val busy: Color,
    val error: Color,
)
