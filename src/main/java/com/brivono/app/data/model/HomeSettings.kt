/*
 * Background settings for the home screen; by default the type is gradient, the wallpaper URI is
 * empty and two hex stops are set.
 */
package com.brivono.app.data.model

data class HomeSettings(
    val wallpaperUri     : String = "",
    val wallpaperType    : String = "gradient",
    val gradientStartHex : String = "#1a1a2e",
    val gradientEndHex   : String = "#16213e"
)
