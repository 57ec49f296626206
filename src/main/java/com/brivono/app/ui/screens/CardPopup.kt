package com.brivono.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

/** The received card (vm.pendingCard), entering in its own entry style; its fields open their apps. */
@Composable
fun CardPopupScreen(vm: MainViewModel, onBack: () -> Unit) {
    val pending by vm.pendingCard.collectAsStateWithLifecycle()
    // The last card stays drawn while the screen leaves, after onBack has cleared the pending one.
    val shown = remember { mutableStateOf<ReceivedCard?>(null) }
    if (pending != null) shown.value = pending
    val card = shown.value
    val ctx = LocalContext.current
    // System Back closes through onBack too, so the card never stays pending behind the popup.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New connection", color = SC.onSurface, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, "Close", tint = SC.onSurface) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        if (card == null) return@Scaffold
        // Runs 0 → 1 once per card; entryLayer turns it into the card's entry style.
        val progress = remember(card) { Animatable(0f) }
        LaunchedEffect(card) {
            progress.animateTo(
                1f,
                if (card.entryStyle == "bounce") spring(dampingRatio = 0.35f, stiffness = Spring.StiffnessLow)
                else tween(650, easing = FastOutSlowInEasing)
            )
        }
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BusinessCard(
                card,
                Modifier.graphicsLayer { entryLayer(card.entryStyle, progress.value) },
                onField = { kind, value -> openField(ctx, kind, value) }
            )
            Text("Saved to Connections · ${card.transferMethod}", color = SC.muted, fontSize = 13.sp)
        }
    }
}

/** One entrance per id of ENTRY_STYLES at progress [p] (0 → 1); an unknown id slides like "slide". */
private fun GraphicsLayerScope.entryLayer(style: String, p: Float) {
    val rest = 1f - p
    when (style) {
        "drop" -> { translationY = -rest * size.height * 2; alpha = p }
        "bounce" -> { scaleX = p; scaleY = p }
        "zoom" -> { scaleX = 0.3f + 0.7f * p; scaleY = 0.3f + 0.7f * p; alpha = p }
        "fade" -> alpha = p
        "flip" -> { rotationY = rest * 90f; cameraDistance = 12f * density; alpha = p }
        "rotate" -> { rotationZ = rest * -180f; scaleX = p; scaleY = p }
        "left" -> translationX = -rest * size.width * 1.2f
        "right" -> translationX = rest * size.width * 1.2f
        "expand" -> { scaleY = p; alpha = p }
        else -> { translationY = rest * size.height * 2; alpha = p }
    }
}

/** Opens the app that handles a card field: dialler, mail, Telegram, Instagram or the browser. */
private fun openField(ctx: Context, kind: String, value: String) {
    val intent = when (kind) {
        "phone" -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value"))
        "email" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value"))
        "telegram" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$value"))
        "instagram" -> Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/$value"))
        else -> Intent(Intent.ACTION_VIEW, Uri.parse(if ("://" in value) value else "https://$value"))
    }
    try { ctx.startActivity(intent) } catch (_: ActivityNotFoundException) { }
}
