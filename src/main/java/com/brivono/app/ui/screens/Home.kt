/*
 * Draws the home screen: the user's own card over a configurable background, with a row of
 * shortcut tiles that each call a navigation callback supplied by the caller. HomeScreen collects
 * the card and the home settings from MainViewModel as lifecycle-aware state, so it redraws
 * whenever either flow emits. HomeBackground paints the background and hosts the whole Scaffold,
 * which is transparent so the background shows through. The editor screen reuses HomeBackground
 * for its preview. HomeAction draws one equal-width tile per shortcut.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.data.model.HomeSettings
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
fun HomeScreen(
    vm: MainViewModel, onSettings: () -> Unit, onQrScan: () -> Unit, onQrShow: () -> Unit,
    onNfcWrite: () -> Unit, onNearby: () -> Unit,
) {
    // Both values are read through delegated state, so each recomposition sees the latest card and
    // settings; this file only reads them and never writes back.
    val card by vm.userCard.collectAsStateWithLifecycle()
    val home by vm.homeSettings.collectAsStateWithLifecycle()
    // The Scaffold is passed in as HomeBackground's content so it is drawn over the gradient and
    // any wallpaper. Its transparent container and top bar colours are what keep that background
    // visible.
    HomeBackground(home, Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("BrivoNo", color = Color.White, fontWeight = FontWeight.Bold) },
                    actions = {
                        IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Settings", tint = Color.White) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            },
            containerColor = Color.Transparent
        ) { pad ->
            Column(
                Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // The image URI is read from the stored card and passed next to the asReceived()
                // value.
                BusinessCard(card.asReceived(), imageUri = card.profileImageUri)
                // The five tiles split the row through weight(1f), so each gets a fifth of the
                // width left after the four 10 dp gaps. Settings appears here as well as in the
                // top bar, and both call onSettings.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    HomeAction(Icons.Default.QrCodeScanner, "Scan QR", onQrScan)
                    HomeAction(Icons.Default.QrCode, "My QR", onQrShow)
                    HomeAction(Icons.Default.Nfc, "NFC", onNfcWrite)
                    HomeAction(Icons.Default.Bluetooth, "Nearby", onNearby)
                    HomeAction(Icons.Default.Settings, "Settings", onSettings)
                }
            }
        }
    }
}

/** Home's background; the wallpaper is drawn only when chosen and readable, else the saved gradient shows. */
@Composable
internal fun HomeBackground(home: HomeSettings, modifier: Modifier, content: @Composable () -> Unit = {}) {
    // Only the exact string "image" starts loading. Any other type, "gradient" included, leaves
    // wallpaper null, and rememberUriImage is not called in that composition.
    val wallpaper = if (home.wallpaperType == "image") rememberUriImage(home.wallpaperUri) else null
    Box(
        modifier.background(
            Brush.verticalGradient(listOf(parseColorOrDefault(home.gradientStartHex), parseColorOrDefault(home.gradientEndHex)))
        )
    ) {
        // Crop scales the image to cover the whole box and trims the overflow. content() comes
        // after the image, so the Scaffold sits on top of it.
        if (wallpaper != null) Image(wallpaper, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        content()
    }
}

/**
 * RowScope is the receiver so weight(1f) is available, which means the tile can only be placed in
 * a Row. clip comes before background and clickable, so the fill and the ripple follow the 16 dp
 * corners. The padding comes after clickable, so the padded area is tappable too. maxLines = 1
 * keeps every tile the same height.
 */
@Composable
private fun RowScope.HomeAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(SC.surface.copy(alpha = 0.85f))
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = SC.primary)
        Text(label, color = SC.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
