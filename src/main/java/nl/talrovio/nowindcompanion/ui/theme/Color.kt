package nl.talrovio.nowindcompanion.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Nowind brand palette.
 *
 * The tones below are mapped onto the Material roles declared in [Theme].
 * To rebrand the app, change the palette tones here.
 */

// region Primary — Nowind blue
val NowindBlue10 = Color(0xFF00164F)
val NowindBlue20 = Color(0xFF00287D)
val NowindBlue30 = Color(0xFF0F3797)
/**
 * Primary in the light scheme; NowindBlue80 takes that role in the dark scheme, with NowindBlue20
 * as its on-color.
 */
val NowindBlue40 = Color(0xFF2E4DB0) // Nowind brand primary (light)
val NowindBlue80 = Color(0xFFB7C4FF)
val NowindBlue90 = Color(0xFFDDE1FF)
// endregion

// region Secondary — neutral blue-grey
val Slate10  = Color(0xFF171B2C)
val Slate20  = Color(0xFF2C2F42)
val Slate30  = Color(0xFF434659)
val Slate40  = Color(0xFF5A5D72)
val Slate80  = Color(0xFFC2C5DD)
val Slate90  = Color(0xFFDFE1F9)
// endregion

// region Tertiary — warm amber for accents and highlights
val Amber10  = Color(0xFF321300)
val Amber20  = Color(0xFF532200)
val Amber30  = Color(0xFF763300)
val Amber40  = Color(0xFF9A4600)
val Amber80  = Color(0xFFFFB68B)
val Amber90  = Color(0xFFFFDBC8)
// endregion

// region Neutrals & neutral variants — surfaces, outlines, on-surface text
val Neutral6   = Color(0xFF121318)
val Neutral10  = Color(0xFF1B1B21)
val Neutral12  = Color(0xFF1F1F25)
val Neutral95  = Color(0xFFF2F0FA)
val Neutral98  = Color(0xFFFBF8FF)

val NeutralVariant30  = Color(0xFF45464F)
/**
 * Outline in both the light and dark schemes.
 */
val NeutralVariant50  = Color(0xFF767680)
val NeutralVariant80  = Color(0xFFC6C5D0)
val NeutralVariant90  = Color(0xFFE2E1EC)
// endregion

// region Status — light and dark variants of the status indicator colors
val StatusGreenLight = Color(0xFF1E8E3E)
val StatusGreenDark  = Color(0xFF81C995)
val StatusAmberLight = Color(0xFFB06000)
val StatusAmberDark  = Color(0xFFFDD663)
// endregion

// region Downloaded — container / content colors for downloaded items
val DownloadedGreenContainerLight = Color(0xFFD3EDD6)
val DownloadedGreenContentLight   = Color(0xFF1E6B33)
val DownloadedGreenContainerDark  = Color(0xFF244F31)
val DownloadedGreenContentDark    = Color(0xFFB9E4C2)
// endregion

// region MSX
val MsxBlue = Color(0xFF0A5CC2)
/** Foreground drawn on top of [MsxBlue]. */
val OnMsxBlue = Color(0xFFFFFFFF)
// endregion
