/*
 * Draws a single list row for a ConnectionRecord: a round avatar with the name's first letter,
 * then the name over its formatted timestamp, then a colored badge naming the connection method.
 * The function only reads the record and keeps no state, so it redraws on each new record passed
 * in.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivono.app.data.model.ConnectionRecord
import com.brivono.app.ui.theme.SC

@Composable
fun ConnectionItemContent(record: ConnectionRecord) {
    // SpaceBetween pushes the avatar-and-text group to the left edge and the method badge to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(SC.primary.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    record.name.take(1).uppercase().ifBlank { "?" },
                    color = SC.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column {
                Text(
                    record.name.ifBlank { "Unknown" },
                    color = SC.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    formatTimestamp(record.timestamp),
                    color = SC.muted,
                    fontSize = 12.sp
                )
            }
        }

        // The match is exact and case-sensitive, so "nfc" or an empty method falls through to the
        // accent color.
        val methodColor = when (record.method) {
            "NFC" -> SC.primary
            "BLE" -> SC.secondary
            else  -> SC.accent
        }
        // The badge tints its background with the method color at 15% alpha, while the label uses
        // the same color at full strength.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = methodColor.copy(alpha = 0.15f)
        ) {
            Text(
                record.method,
                color = methodColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
