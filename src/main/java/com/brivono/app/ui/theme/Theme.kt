package com.brivono.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Dark-only Material 3 colour scheme. */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = SC.Primary,
    onPrimary = Color.White,
    secondary = SC.Secondary,
    tertiary = SC.Accent,
    background = SC.Bg,
    onBackground = SC.OnSurface,
    surface = SC.Surface,
    onSurface = SC.OnSurface,
    surfaceVariant = SC.SurfaceVar,
    onSurfaceVariant = SC.Muted,
    error = SC.Error,
)

@Composable
fun BrivoNoTheme(content: @Composable () -> Unit) {
    // Always applies DarkColors whatever the system setting. Roles not passed to darkColorScheme,
    // such as onSecondary, keep its Material defaults.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
