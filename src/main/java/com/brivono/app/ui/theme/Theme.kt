/*
 * Wraps content in Material 3 theming with a fixed dark colour scheme built from the SC palette;
 * no light scheme or system setting is consulted.
 */
package com.brivono.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Dark-only Material 3 colour scheme. */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = SC.primary,
    onPrimary = Color.White,
    secondary = SC.secondary,
    tertiary = SC.accent,
    background = SC.bg,
    onBackground = SC.onSurface,
    surface = SC.surface,
    onSurface = SC.onSurface,
    surfaceVariant = SC.surfaceVar,
    onSurfaceVariant = SC.muted,
    error = SC.error,
)

@Composable
fun BrivoNoTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is passed, so typography and shapes stay at the MaterialTheme
    // defaults.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
