/*
 * Wraps content in MaterialTheme with a fixed dark scheme built from the gold palette, plus the
 * shared shape scale and typography, so composables inside content read them through
 * MaterialTheme.
 */
package com.ralnevik.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Every on-color for a filled role, including error, is Bg, so text on gold or red fills is
 * near-black.
 */
private val MojitoColorScheme = darkColorScheme(
    primary = Gold,
    onPrimary = Bg,
    primaryContainer = GoldDeep,
    onPrimaryContainer = Bg,
    secondary = GoldDeep,
    onSecondary = Bg,
    tertiary = GoldBright,
    onTertiary = Bg,
    background = Bg,
    onBackground = TextPrimary,
    surface = PanelSurface,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = TextSecondary,
    error = ErrorRed,
    onError = Bg,
    outline = Hairline,
    outlineVariant = HairlineSoft,
)

@Composable
fun MojitoTheme(content: @Composable () -> Unit) {
    // Single, fixed Black & Gold dark theme — no dynamic color.
    MaterialTheme(
        colorScheme = MojitoColorScheme,
        shapes = MojitoShapes,
        typography = MojitoTypography,
        content = content,
    )
}
