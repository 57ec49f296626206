/*
 * Draws a centered, medium-weight card label that switches to the theme's primary color when
 * selected and to the on-surface color otherwise; its vertical padding sets how tall the label
 * sits inside its card.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivono.app.ui.theme.SC

@Composable
internal fun CardLabelText(label: String, selected: Boolean) {
    Text(
        label,
        modifier = Modifier.padding(vertical = 14.dp),
        textAlign = TextAlign.Center,
        color = if (selected) SC.primary else SC.onSurface,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}
