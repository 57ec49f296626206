/*
 * Renders the user's own card as a colored QR code and hosts the scanning screen. QrShowScreen
 * collects the card from the view model, turns it into a payload string with buildPayload, and
 * encodes it with generateQr into a 600×600 bitmap. Each dark module of that bitmap is tinted by
 * qrColorAt along a diagonal gradient, and the bitmap is framed by a pulsing gradient border.
 * QrScanScreen creates remembered scan-state holders and passes them, with the lifecycle owner, to
 * QrScanContent, whose result is then called with the scaffold padding.
 */
package com.brivono.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

/**
 * Seven evenly spaced gradient stops that qrColorAt blends between. The index math in qrColorAt
 * uses size - 2, so at least two stops are required.
 */
private val QR_STOPS = intArrayOf(
    AndroidColor.parseColor("#FF0080"), AndroidColor.parseColor("#FF8C00"),
    AndroidColor.parseColor("#FFD500"), AndroidColor.parseColor("#00E676"),
    AndroidColor.parseColor("#00D4FF"), AndroidColor.parseColor("#6C63FF"),
    AndroidColor.parseColor("#B14EFF")
)
/**
 * Clamps t to 0..1 and scales it to 0..6. The integer part picks a pair of neighbouring stops and
 * the fraction blends between them. For example, t = 0.5 gives p = 3.0, i = 3 and f = 0, which is
 * exactly the fourth stop. For t = 1, p = 6 but i is clamped to 5 and f becomes 1, so the result
 * is the last stop and the index never goes past the array.
 */
private fun qrColorAt(t: Float): Int {
    val p = t.coerceIn(0f, 1f) * (QR_STOPS.size - 1)
    val i = p.toInt().coerceIn(0, QR_STOPS.size - 2); val f = p - i
    // Blends one 0..255 channel and truncates toward zero with toInt.
    fun lerp(s: Int, e: Int) = (s + (e - s) * f).toInt()
    val a = QR_STOPS[i]; val b = QR_STOPS[i + 1]
    // Builds the color with rgb, so the result is always fully opaque and any alpha in the stops
    // is dropped.
    return AndroidColor.rgb(lerp(AndroidColor.red(a), AndroidColor.red(b)), lerp(AndroidColor.green(a), AndroidColor.green(b)), lerp(AndroidColor.blue(a), AndroidColor.blue(b)))
}

@Composable
fun QrShowScreen(vm: MainViewModel, onBack: () -> Unit) {
    val card    by vm.userCard.collectAsStateWithLifecycle()
    // Keyed on card, so the payload is rebuilt only when the collected card changes.
    val payload = remember(card) { vm.buildPayload(card) }
    val accent  = parseColorOrDefault(card.themeColorHex)
    // Keyed on payload, so the glow animation, which recomposes every frame, does not re-encode
    // and repaint the 360,000-pixel bitmap.
    val bmp     = remember(payload) { generateQr(payload) }
    val inf     = rememberInfiniteTransition(label = "qr")
    // Alpha oscillates from 0.4 to 1 over 2 s and then reverses, so the border dims but never
    // disappears.
    val glow    by inf.animateFloat(0.4f, 1f, infiniteRepeatable(tween(2000), RepeatMode.Reverse), label = "qg")

    Scaffold(
        topBar = { TopAppBar(title = { Text("Your BrivoNo Code", color = SC.onSurface, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = SC.onSurface) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)) },
        containerColor = SC.bg
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {

            // ── Gradient-border QR box ──
            Box(Modifier.size(266.dp), Alignment.Center) {
                // Animated gradient border drawn behind
                val borderBrush = Brush.sweepGradient(listOf(
                    accent.copy(alpha = glow), SC.secondary.copy(alpha = glow * 0.8f),
                    accent.copy(alpha = glow)
                ))
                // This 266 dp bordered box sits behind the 256 dp surface. That leaves a 5 dp ring
                // on each side where the animated border shows.
                Box(
                    Modifier.size(266.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .border(2.dp, borderBrush, RoundedCornerShape(28.dp))
                )
                // Light surface with QR
                Surface(
                    Modifier.size(256.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFFF8F0FF),
                    shadowElevation = 16.dp
                ) {
                    // generateQr returns null when encoding fails; in that case the light surface
                    // is shown with no code.
                    if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize())
                }
            }

            // Card info
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = SC.surface,
                border = BorderStroke(1.dp, SC.surfaceVar)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(52.dp).clip(RoundedCornerShape(13.dp))
                        .background(Brush.linearGradient(listOf(accent, SC.secondary))),
                        Alignment.Center) {
                        // take(1) on an empty name returns an empty string, so the badge is blank
                        // instead of throwing.
                        Text(card.name.take(1).uppercase(), color = Color.White,
                            fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(card.name, color = SC.onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(card.tagline, color = SC.onSurfaceVar, fontSize = 13.sp)
                        Text(card.website, color = accent, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    }
                }
            }
            Text("Ask them to open Scanner and point here — card appears instantly.",
                color = SC.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Any exception from ZXing or bitmap creation is caught and turned into null, for example a
 * payload that is too long for a QR code. The MARGIN hint sets the quiet zone to 2 modules.
 */
private fun generateQr(payload: String): Bitmap? = runCatching {
    val size = 600
    val bits = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 2))
    val bmp  = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val bg   = AndroidColor.WHITE
    // Sets each pixel individually. Dark modules get a color from (x + y) / 1200: the top-left
    // pixel gives t = 0, the first stop, and the bottom-right gives 1198 / 1200 ≈ 0.998, almost
    // the last stop. Light modules stay white to keep contrast.
    for (x in 0 until size) for (y in 0 until size)
        bmp.setPixel(x, y, if (bits.get(x, y)) qrColorAt((x + y).toFloat() / (size * 2)) else bg)
    bmp
}.getOrNull()

@Composable
fun QrScanScreen(vm: MainViewModel, onCardScanned: (ReceivedCard) -> Unit, onBack: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // These MutableState holders are passed to QrScanContent as objects rather than values, so it
    // reads and writes the same state. remember keeps them across recompositions but not after
    // this screen leaves composition.
    val scanned = remember { mutableStateOf(false) }
    val error   = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(true) }
    val scanSuccess = remember { mutableStateOf(false) }

    // The top bar is transparent over a black container, and its title and back icon are drawn in
    // white so they stay readable.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan & Save", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, titleContentColor = Color.White)
            )
        },
        containerColor = Color.Black
    ) { pad ->
        QrScanContent(vm, onCardScanned, lifecycleOwner, scanned, scanning, scanSuccess, error)(pad)
    }
}
