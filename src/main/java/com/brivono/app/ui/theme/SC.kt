package com.brivono.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Named access to the app palette for places that need explicit colours. */
object SC {
    /**
     * Values are 0xAARRGGBB with FF alpha, so every colour is opaque; Theme.kt builds the Material
     * scheme from these.
     */
    val Primary = Color(0xFF6C63FF)
    val PrimaryDark = Color(0xFF4A3FFF)
    val Secondary = Color(0xFF00D4FF)
    val Accent = Color(0xFFFF6584)
    val Success = Color(0xFF00E676)
    val Error = Color(0xFFFF1744)
    val Gold = Color(0xFFFFD700)
    val Bg = Color(0xFF0D0D1A)
    val Surface = Color(0xFF1A1A2E)
    val SurfaceVar = Color(0xFF16213E)
    val OnSurface = Color(0xFFE8E8FF)
    val Muted = Color(0xFF8888AA)
}
