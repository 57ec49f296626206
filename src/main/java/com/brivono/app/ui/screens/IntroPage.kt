/*
 * Holds the title, body text, accent colour and composable artwork for one onboarding page.
 */
package com.brivono.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal data class IntroPage(
    val title: String,
    val body: String,
    val accent: Color,
    val art: @Composable () -> Unit,
)
