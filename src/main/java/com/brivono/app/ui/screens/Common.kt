package com.brivono.app.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.data.model.UserCard
import com.brivono.app.data.model.cardStyleById
import com.brivono.app.ui.theme.SC
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A short vibration: a tick by default, "double" for success, "heavy" for an error. */
fun doHaptic(ctx: Context, kind: String = "tick") {
    val effect = when (kind) {
        "double" -> VibrationEffect.createWaveform(longArrayOf(0, 30, 70, 30), -1)
        "heavy" -> VibrationEffect.createOneShot(90, 255)
        else -> VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE)
    }
    runCatching { ctx.getSystemService(Vibrator::class.java)?.vibrate(effect) }
}

private val HEX_COLOR = Regex("#[0-9a-fA-F]{6}")

/** The colour of a "#RRGGBB" text; [SC.primary] for any other text. */
fun parseColorOrDefault(hex: String): Color =
    if (HEX_COLOR.matches(hex.trim())) Color(0xFF000000 or hex.trim().substring(1).toLong(16)) else SC.primary

fun formatTimestamp(ms: Long): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(ms))

/** A Float that swings from [from] to [to] and back, [durationMs] each way. */
@Composable
fun rememberPulse(from: Float, to: Float, durationMs: Int): Float {
    val v by rememberInfiniteTransition(label = "pulse")
        .animateFloat(from, to, infiniteRepeatable(tween(durationMs), RepeatMode.Reverse), label = "pv")
    return v
}

/** Up to two capital initials of a name; "?" for a blank one. */
fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }

@Composable
fun SCCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(SC.surface).padding(14.dp),
        content = content
    )
}

@Composable
fun SCAvatar(initials: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(SC.primary, SC.secondary))),
        contentAlignment = Alignment.Center
    ) { Text(initials, color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.36f).sp) }
}

@Composable
fun SettingTile(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = SC.primary)
        Column(Modifier.weight(1f)) {
            Text(title, color = SC.onSurface, fontWeight = FontWeight.Medium)
            Text(subtitle, color = SC.muted, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = SC.muted)
    }
}

/** An image picked from the phone (a content Uri), or null when unset or unreadable. */
@Composable
fun rememberUriImage(uri: String): ImageBitmap? {
    val ctx = LocalContext.current
    return remember(uri) {
        if (uri.isBlank()) null
        else runCatching {
            ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }.getOrNull()
    }
}

fun UserCard.asReceived() = ReceivedCard(
    name = name, phone = phone, email = email, telegramId = telegramId, instagramId = instagramId,
    website = website, tagline = tagline, themeColorHex = themeColorHex, cardStyleId = cardStyleId,
    entryStyle = entryStyle, phoneVisible = phoneVisible, emailVisible = emailVisible,
    telegramVisible = telegramVisible, instagramVisible = instagramVisible, websiteVisible = websiteVisible,
    verified = verified
)

/** The contact fields a card shows, as (kind, value): visible and not blank. */
fun ReceivedCard.visibleFields(): List<Pair<String, String>> = listOf(
    Triple("phone", phone, phoneVisible), Triple("email", email, emailVisible),
    Triple("telegram", telegramId, telegramVisible), Triple("instagram", instagramId, instagramVisible),
    Triple("website", website, websiteVisible)
).filter { it.third && it.second.isNotBlank() }.map { it.first to it.second }

private fun fieldIcon(kind: String) = when (kind) {
    "phone" -> Icons.Default.Phone
    "email" -> Icons.Default.Email
    "telegram" -> Icons.AutoMirrored.Filled.Send
    "instagram" -> Icons.Default.CameraAlt
    else -> Icons.Default.Language
}

/** A business card drawn in its style; home and the card popup both show cards with it. */
@Composable
fun BusinessCard(
    card: ReceivedCard,
    modifier: Modifier = Modifier,
    imageUri: String = "",
    onField: ((kind: String, value: String) -> Unit)? = null,
) {
    val style = cardStyleById(card.cardStyleId)
    val accent = parseColorOrDefault(card.themeColorHex)
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier.fillMaxWidth().clip(shape)
            .background(Brush.linearGradient(listOf(style.colorAHex, style.colorBHex, style.colorCHex).map(::parseColorOrDefault)))
            .background(Color.Black.copy(alpha = 0.28f))
            .border(2.dp, accent, shape)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            val img = rememberUriImage(imageUri)
            if (img != null) Image(img, null, Modifier.size(60.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            else SCAvatar(initials(card.name), 60.dp)
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(card.name, Modifier.weight(1f, fill = false), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    if (card.verified) Icon(Icons.Default.Verified, "Verified", Modifier.size(20.dp), tint = Color.White)
                }
                if (card.tagline.isNotBlank()) Text(card.tagline, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
            }
        }
        card.visibleFields().forEach { (kind, value) ->
            Row(
                Modifier.fillMaxWidth()
                    .then(if (onField != null) Modifier.clickable { onField(kind, value) } else Modifier)
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(fieldIcon(kind), null, Modifier.size(18.dp), tint = Color.White)
                Text(value, color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
