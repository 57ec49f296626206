package com.brivono.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Named access to the app palette for places that need explicit colours. */
object SC {
    /**
     * Values are 0xAARRGGBB with FF alpha, so every colour is opaque; Theme.kt builds the Material
     * scheme from these.
     */
    val primary = Color(0xFF6C63FF)
    val primaryDark = Color(0xFF4A3FFF)
    val secondary = Color(0xFF00D4FF)
    val accent = Color(0xFFFF6584)
    val success = Color(0xFF00E676)
    val error = Color(0xFFFF1744)
    val gold = Color(0xFFFFD700)
    val bg = Color(0xFF0D0D1A)
    val surface = Color(0xFF1A1A2E)
    val surfaceVar = Color(0xFF16213E)
    val onSurface = Color(0xFFE8E8FF)
    val muted = Color(0xFF8888AA)
    val onSurfaceVar = Color(0xFFB4B4D0)
}
