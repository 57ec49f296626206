/*
 * Lays out one selectable style row: a circular swatch filled with a linear gradient through the
 * style's three hex colors, then its emoji, name and description, then a trailing marker. The
 * caller supplies only the selected flag, while the style supplies every other visible detail,
 * including the premium flag that, together with selection, picks the marker.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivono.app.data.model.CardStyle
import com.brivono.app.ui.theme.SC

/** Renders a mini card preview with the actual gradient for this style. */
@Composable
internal fun CardStylePreview(selected: Boolean, style: CardStyle) {
    // SpaceBetween works with the weighted inner row: the swatch and text take all leftover width,
    // which pushes the trailing marker to the row's right edge.
    Row(
        modifier = Modifier
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Gradient swatch
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                parseColorOrDefault(style.colorAHex),
                                parseColorOrDefault(style.colorBHex),
                                parseColorOrDefault(style.colorCHex)
                            )
                        )
                    )
            )
            Column(horizontalAlignment = Alignment.Start) {
                // Emoji and name are joined by a single space into one line, with the description
                // below in smaller, muted text.
                Text(style.emoji + " " + style.name, color = SC.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(style.description, color = SC.muted, fontSize = 11.sp)
            }
        }
        when {
            // Selection wins over premium: a selected premium style shows only the check icon, and
            // a style that is neither selected nor premium shows no marker at all.
            selected -> Icon(Icons.Default.CheckCircle, null, tint = SC.primary)
            // The badge background is the gold color at 18% opacity behind full-opacity gold text,
            // so the pill reads as a light gold tint.
            style.premium -> Surface(
                shape = RoundedCornerShape(6.dp),
                color = SC.gold.copy(alpha = 0.18f)
            ) {
                Text(
                    "PRO",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = SC.gold,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
