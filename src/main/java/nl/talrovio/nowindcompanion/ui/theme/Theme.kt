/*
 * Picks a Material 3 color scheme and a matching set of status colors from the dark-mode flag and
 * the dynamic-color option, then provides both to the content it wraps. The scheme is either a
 * system-derived dynamic scheme or one of two fixed schemes built from the brand palette. Status
 * green and amber follow the dark flag, while the error tone is copied from whichever scheme was
 * chosen. Status colors reach content through LocalStatusColors, and the color scheme and
 * Typography through MaterialTheme.
 */
package nl.talrovio.nowindcompanion.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Dark roles use the pale 80/90 tones for accents and their content, and the deep 20/30 tones for
 * what sits on them; roles not set here, such as error, keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary            = NowindBlue80,
    onPrimary          = NowindBlue20,
    primaryContainer   = NowindBlue30,
    onPrimaryContainer = NowindBlue90,

    secondary            = Slate80,
    onSecondary          = Slate20,
    secondaryContainer   = Slate30,
    onSecondaryContainer = Slate90,

    tertiary            = Amber80,
    onTertiary          = Amber20,
    tertiaryContainer   = Amber30,
    onTertiaryContainer = Amber90,

    background   = Neutral6,
    onBackground = NeutralVariant90,

    surface          = Neutral6,
    onSurface        = NeutralVariant90,
    surfaceVariant   = NeutralVariant30,
    onSurfaceVariant = NeutralVariant80,
    outline          = NeutralVariant50,
)

/**
 * Mirrors the dark mapping: 40 tones as accents, 90 tones as containers, and white on the accents.
 */
private val LightColorScheme = lightColorScheme(
    primary            = NowindBlue40,
    onPrimary          = Color.White,
    primaryContainer   = NowindBlue90,
    onPrimaryContainer = NowindBlue10,

    secondary            = Slate40,
    onSecondary          = Color.White,
    secondaryContainer   = Slate90,
    onSecondaryContainer = Slate10,

    tertiary            = Amber40,
    onTertiary          = Color.White,
    tertiaryContainer   = Amber90,
    onTertiaryContainer = Amber10,

    background   = Neutral98,
    onBackground = Neutral10,

    surface          = Neutral98,
    onSurface        = Neutral10,
    surfaceVariant   = NeutralVariant90,
    onSurfaceVariant = NeutralVariant30,
    outline          = NeutralVariant50,
)

/** Dynamic color is off by default so the Nowind palette is used. */
private const val DEFAULT_DYNAMIC_COLOR = false

/**
 * Fallback for code read outside NowindCompanionTheme; its error is plain red rather than the
 * scheme's error role. Being static, a new provided value recomposes the whole subtree.
 */
val LocalStatusColors: ProvidableCompositionLocal<StatusColors> = staticCompositionLocalOf {
    StatusColors(ok = StatusGreenLight, busy = StatusAmberLight, error = Color.Red)
}

@Composable
fun NowindCompanionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = DEFAULT_DYNAMIC_COLOR,
    content: @Composable () -> Unit,
) {
    // Dynamic color needs API 31 (S); for example, dynamicColor = true on API 30 with darkTheme =
    // true yields DarkColorScheme.
    val scheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }

    // The error tone comes from the selected scheme, so it also follows dynamic schemes.
    val statusColors = if (darkTheme) {
        StatusColors(
            ok = StatusGreenDark, busy = StatusAmberDark,
            error = scheme.error,
        )
    } else {
        StatusColors(
            ok = StatusGreenLight, busy = StatusAmberLight,
            error = scheme.error,
        )
    }

    CompositionLocalProvider(LocalStatusColors provides statusColors) {
        MaterialTheme(
            colorScheme = scheme,
            typography  = Typography,
            content     = content,
        )
    }
}
