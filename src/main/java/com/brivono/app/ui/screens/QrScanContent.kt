/*
 * Shows a full-screen back-camera preview, scans its frames for a QR code with ML Kit, and hands
 * the first payload the view model accepts to onCardScanned as a card. Four shared MutableState
 * flags link the camera callbacks to the drawn UI. scanned gates frame processing, scanning drives
 * the moving scan line, scanSuccess changes the frame colour and shows a checkmark, and error
 * holds the message shown with a retry button. The analyzer writes these flags on the main
 * executor, and recomposition reads them to redraw the overlay.
 */
package com.brivono.app.ui.screens

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

// ── QR Scan ───────────────────────────────────────────────────
internal class QrScanContent(
    private val vm       : MainViewModel,
    private val onCardScanned: (ReceivedCard) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val scanned  : MutableState<Boolean>,
    private val scanning : MutableState<Boolean>,
    private val scanSuccess   : MutableState<Boolean>,
    private val error    : MutableState<String>,
) {
    /**
     * Builds the scanner screen from the state passed in at construction. The four flags are read
     * here during composition, so when the camera callbacks change them the screen recomposes.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {

        // Layers stack in order, each drawn over the one before: camera feed, dimming overlay,
        // centred viewfinder, then the bottom text panel.
        Box(Modifier.fillMaxSize()) {

            // Camera feed
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).also { pv ->
                        pv.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        pv.scaleType          = PreviewView.ScaleType.FILL_CENTER
                        // getInstance returns a future, and the listener runs on the main executor
                        // once the provider is ready; only then are the use cases built and bound.
                        // The factory block runs when the view is first created, so this setup is
                        // not repeated on recomposition.
                        val f = ProcessCameraProvider.getInstance(ctx)
                        f.addListener({
                            val cp = f.get()
                            val prev = Preview.Builder().build()
                                .also { it.setSurfaceProvider(pv.surfaceProvider) }

                            // One scanner, made at the first frame, serves every frame; it closes
                            // itself when the lifecycle is destroyed.
                            val scanner by lazy { BarcodeScanning.getClient().also { lifecycleOwner.lifecycle.addObserver(it) } }
                            // KEEP_ONLY_LATEST drops frames that arrive while one is still open,
                            // so only the newest frame waits and analysis never queues up behind
                            // the camera.
                            val analysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                                .also { ia ->
                                    ia.setAnalyzer(ContextCompat.getMainExecutor(ctx)) { proxy ->
                                        val mi = proxy.image
                                        // When a card has already been accepted, or the proxy
                                        // carries no image, the frame is closed at once without
                                        // reaching the scanner. The camera keeps streaming, but
                                        // nothing more is parsed until retry clears scanned.
                                        if (!scanned.value && mi != null) {
                                            // process is asynchronous, and the proxy must stay
                                            // open until ML Kit is done with the image. For that
                                            // reason it is closed in the complete listener, which
                                            // fires after both success and failure.
                                            scanner
                                                .process(InputImage.fromMediaImage(mi, proxy.imageInfo.rotationDegrees))
                                                .addOnSuccessListener { barcodes ->
                                                    val raw = barcodes
                                                        .firstOrNull { it.format == Barcode.FORMAT_QR_CODE }
                                                        ?.rawValue
                                                    // scanned is checked again because it may have
                                                    // turned true between sending the frame and this
                                                    // result arriving. Only the first QR-format barcode
                                                    // in the list is used, and other formats are
                                                    // ignored.
                                                    if (raw != null && !scanned.value) {
                                                        // The id is "qr_" followed by the current epoch
                                                        // milliseconds, and "QR" is passed as the last
                                                        // argument. A null result means the payload was not
                                                        // accepted as a card.
                                                        val card = vm.parsePayload(raw, "qr_${System.currentTimeMillis()}", "QR")
                                                        if (card != null) {
                                                            // Setting scanned first stops later frames from
                                                            // being parsed, so onCardScanned is reached at most
                                                            // once until retry resets the flag.
                                                            scanned.value     = true
                                                            error.value       = ""
                                                            scanning.value    = false  // stop scan line animation
                                                            scanSuccess.value = true   // show success checkmark
                                                            doHaptic(ctx, "double")
                                                            onCardScanned(card)
                                                        } else {
                                                            // scanned stays false here, so the next frames are
                                                            // still scanned. A valid code can still succeed
                                                            // while this message is shown.
                                                            error.value = "Not a BrivoNo QR code"
                                                        }
                                                    }
                                                }
                                                .addOnCompleteListener { proxy.close() }
                                        } else { proxy.close() }
                                    }
                                }

                            // unbindAll clears use cases already bound to the process-wide
                            // provider, then preview and analysis are bound together. Any
                            // exception from binding is caught and dropped, and the view then
                            // shows no feed.
                            runCatching {
                                cp.unbindAll()
                                cp.bindToLifecycle(
                                    lifecycleOwner,
                                    CameraSelector.DEFAULT_BACK_CAMERA,
                                    prev, analysis
                                )
                            }
                        }, ContextCompat.getMainExecutor(ctx))
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )

            // Dark overlay
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
            )

            // Viewfinder box (center)
            Box(
                Modifier
                    .size(260.dp)
                    .align(Alignment.Center)
            ) {
                // Each bracket is a 32 dp square that draws two strokes along its outer edges to
                // form an L. For example, the top-start bracket draws its left edge, then its top
                // edge.
                val corner = 4.5.dp
                // Inside drawBehind, size means the DrawScope size in pixels, which is why the
                // strokes use this.size rather than this 32 dp value.
                val size   = 32.dp
                // This is read during composition, so the brackets redraw in the success colour as
                // soon as scanSuccess flips.
                val color  = if (scanSuccess.value) SC.success else SC.primary

                // Corner brackets
                Box(Modifier.size(size).align(Alignment.TopStart).drawBehind {
                    drawLine(color, Offset(0f, this.size.height), Offset(0f, 0f), strokeWidth = corner.toPx())
                    drawLine(color, Offset(0f, 0f), Offset(this.size.width, 0f), strokeWidth = corner.toPx())
                })
                Box(Modifier.size(size).align(Alignment.TopEnd).drawBehind {
                    drawLine(color, Offset(this.size.width, this.size.height), Offset(this.size.width, 0f), strokeWidth = corner.toPx())
                    drawLine(color, Offset(0f, 0f), Offset(this.size.width, 0f), strokeWidth = corner.toPx())
                })
                Box(Modifier.size(size).align(Alignment.BottomStart).drawBehind {
                    drawLine(color, Offset(0f, 0f), Offset(0f, this.size.height), strokeWidth = corner.toPx())
                    drawLine(color, Offset(0f, this.size.height), Offset(this.size.width, this.size.height), strokeWidth = corner.toPx())
                })
                Box(Modifier.size(size).align(Alignment.BottomEnd).drawBehind {
                    drawLine(color, Offset(this.size.width, 0f), Offset(this.size.width, this.size.height), strokeWidth = corner.toPx())
                    drawLine(color, Offset(0f, this.size.height), Offset(this.size.width, this.size.height), strokeWidth = corner.toPx())
                })

                // Scan line animation — only while actively scanning
                if (scanning.value) {
                    // The transition sits inside the if, so it leaves composition when scanning
                    // turns false and restarts from the top when scanning turns true again.
                    val inf = rememberInfiniteTransition(label = "scan")
                    // y runs linearly from 0 to 1 in 1800 ms, then back again. The line's offset
                    // is 258 × y dp, so at y = 0.5 its top sits at 129 dp, mid-frame, and at y = 1
                    // it sits at 258 dp, near the bottom of the 260 dp box.
                    val y by inf.animateFloat(
                        0f, 1f,
                        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse),
                        label = "y",
                    )
                    // The gradient is transparent at both ends, so the line looks brightest across
                    // the middle of the frame and fades toward the sides.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(2.5.dp)
                            .offset(y = (258 * y).dp)
                            .background(Brush.horizontalGradient(listOf(
                                Color.Transparent, SC.primary.copy(0.8f),
                                SC.secondary, SC.primary.copy(0.8f), Color.Transparent
                            )))
                    )
                }

                // Success checkmark; it springs from 0 to full size when a scan succeeds.
                val checkScale by animateFloatAsState(if (scanSuccess.value) 1f else 0f, animationSpec = spring(dampingRatio = 0.5f), label = "ck")
                // checkScale is created before this if, so its state already exists at 0 while
                // scanSuccess is false. When the flag flips, the value animates up from 0, and the
                // 0.5 damping makes it overshoot before settling at 1.
                if (scanSuccess.value) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.size(64.dp).scale(checkScale).clip(CircleShape).background(SC.success),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Check, null, Modifier.size(36.dp), tint = Color.White)
                        }
                    }
                }
            }

            // Instruction text, or error with retry button
            Box(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.85f))))
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(24.dp).padding(bottom = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // An error message takes priority over everything else in this panel. With no
                    // error, the prompt shows only until a scan succeeds, and after that the panel
                    // is empty.
                    if (error.value.isNotEmpty()) {
                        // Error banner
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = SC.error.copy(alpha = 0.15f),
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(Icons.Default.ErrorOutline, null, Modifier.size(16.dp), tint = SC.error)
                                Text(error.value, color = SC.error, fontSize = 13.sp, lineHeight = 18.sp)
                            }
                        }
                        // Clearing error and scanned lets the analyzer resume parsing frames and
                        // hides the banner. Setting scanning brings the scan line back into
                        // composition, restarting it from the top.
                        TextButton(onClick = {
                            error.value    = ""
                            scanned.value  = false
                            scanning.value = true  // restart QR scanner
                        }) {
                            Text("Try again", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                        }
                    } else if (!scanSuccess.value) {
                        // This prompt appears both before the first frame is parsed and after
                        // retry, as long as no success or error is showing.
                        Icon(Icons.Default.QrCodeScanner, null, Modifier.size(28.dp), tint = Color.White.copy(alpha = 0.8f))
                        Text("Point at a BrivoNo QR code",
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
