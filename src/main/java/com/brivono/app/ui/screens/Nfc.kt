/*
 * Renders the screen for writing the user's card to an NFC tag. It reads the card from
 * MainViewModel, turns it into a payload string, and passes that payload to NfcBridge.arm when the
 * phone has NFC switched on. The outcome comes back through NfcBridge.writeResult, which the
 * screen collects and maps to a success card, an error card, or the idle instructions. The screen
 * checks three states in order: no adapter, adapter off, adapter ready. InfoCard is the shared
 * panel for every status message, tinted by the color it is given.
 */
package com.brivono.app.ui.screens

import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.nfc.NfcBridge
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

/**
 * NFC "Write to tag" screen.
 *
 * Arms NfcBridge with the user's card payload so it can be written to a tag
 * held against the phone, and shows the result reported by NfcBridge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NfcWriteScreen(vm: MainViewModel, onBack: () -> Unit) {
    val context     = LocalContext.current
    // Collected with lifecycle awareness, so card updates stop flowing while the screen is below
    // the STARTED state.
    val card        by vm.userCard.collectAsStateWithLifecycle()
    // getDefaultAdapter returns null on devices without NFC hardware; remember with no key keeps
    // this first lookup for as long as the screen stays in composition.
    val nfcAdapter  = remember { NfcAdapter.getDefaultAdapter(context) }
    // Read again each time the screen resumes, so NFC switched on in Settings is seen on return.
    var nfcOn       by remember { mutableStateOf(nfcAdapter?.isEnabled == true) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { nfcOn = nfcAdapter?.isEnabled == true }
    // Keyed on card, so the payload is rebuilt only when the collected card changes, and a new
    // payload in turn restarts the effect below.
    val payload     = remember(card) { vm.buildPayload(card) }
    // Holds the last status string NfcBridge published; its format is matched in the when block
    // further down.
    val writeResult by NfcBridge.writeResult.collectAsStateWithLifecycle()

    // Arm the bridge with our payload while NFC is available and enabled.
    DisposableEffect(payload, nfcAdapter, nfcOn) {
        // Restarts when payload, nfcAdapter or the enabled state changes.
        if (nfcOn) {
            NfcBridge.arm(payload)
        }
        // Leaving the screen disarms, so a tag held later is read instead of overwritten.
        onDispose { NfcBridge.disarm() }
    }

    // Pulsing "hold a tag here" ring animation.
    val pulse = rememberPulse(from = 0.90f, to = 1.12f, durationMs = 1_100)
    // Both ring values share this one transition and the same 1400 ms tween with Restart, so they
    // stay in step. Each cycle the ring grows from 1x to 1.5x, about 270dp on a 180dp box, while
    // its border fades from 0.6 alpha to clear, then jumps back.
    val ringInfinite = rememberInfiniteTransition(label = "ring")
    val ringScale = ringInfinite.animateFloat(
        initialValue  = 1f,
        targetValue   = 1.5f,
        animationSpec = infiniteRepeatable(animation = tween(1400), repeatMode = RepeatMode.Restart),
        label         = "r",
    )
    val ringAlpha = ringInfinite.animateFloat(
        initialValue  = 0.6f,
        targetValue   = 0f,
        animationSpec = infiniteRepeatable(animation = tween(1400), repeatMode = RepeatMode.Restart),
        label         = "ra",
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Write to NFC tag") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = SC.onSurface)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface),
            )
        },
        containerColor = SC.bg,
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Spacer(Modifier.height(20.dp))

            // Order matters: the null branch runs first, so the later branches can call isEnabled
            // on a non-null adapter.
            when {
                nfcAdapter == null -> InfoCard(
                    color = SC.error,
                    title = "No NFC on this phone",
                    body  = "This device doesn't have NFC hardware. Use the QR code instead — open My Card and let others scan it.",
                )
                // The null case was handled above, so nfcOn is false here only when NFC is off.
                !nfcOn -> {
                    InfoCard(
                        color = SC.gold,
                        title = "NFC is turned off",
                        body  = "Enable NFC, then come back to write your card to a tag.",
                    )
                    // Launches the system NFC settings screen through the composable's context.
                    Button(
                        onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) },
                        shape   = RoundedCornerShape(14.dp),
                        colors  = ButtonDefaults.buttonColors(containerColor = SC.primary),
                    ) { Text("Open Settings") }
                }
                else -> {
                    // Big tap-to-write animation
                    Box(
                        Modifier.size(180.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Outer expanding ring
                        Box(
                            Modifier
                                .size(180.dp)
                                .scale(ringScale.value)
                                .clip(CircleShape)
                                .border(2.dp, SC.primary.copy(alpha = ringAlpha.value), CircleShape)
                        )
                        // Inner pulsing core
                        Box(
                            modifier = Modifier
                                .size(120.dp)
                                .scale(pulse)
                                .clip(CircleShape)
                                .background(Brush.radialGradient(listOf(SC.primary, SC.primaryDark))),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon has a null content description, so accessibility services
                            // treat it as decorative and skip it.
                            Icon(Icons.Default.Nfc, null, Modifier.size(56.dp), tint = Color.White)
                        }
                    }

                    // Copied into a local val because a property delegated with by cannot be smart
                    // cast; the local lets startsWith and removePrefix run on a non-null String.
                    val result = writeResult
                    when {
                        // Exact match only: null, and any text that is neither "success" nor
                        // prefixed with "error:", falls through to the instructions.
                        result == "success" -> InfoCard(
                            color = SC.success,
                            title = "Tag written!",
                            body  = "Your card is now saved on the tag. Anyone who taps it with BrivoNo will see your card.",
                        )
                        result != null && result.startsWith("error:") -> {
                            // For example, "error:Tag is read-only" shows "Tag is read-only",
                            // while a bare "error:" leaves an empty string and ifBlank substitutes
                            // the default hint.
                            val err = result.removePrefix("error:")
                            InfoCard(
                                color = SC.error,
                                title = "Write failed",
                                body  = err.ifBlank { "Try a different tag — it may be read-only or too small." },
                            )
                        }
                        else -> {
                            Text(
                                "Hold a blank NFC tag to the back of your phone",
                                color = SC.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                            )
                            // The count shown is payload.length, the number of characters in the
                            // payload string.
                            Text(
                                "Your card data (${payload.length} bytes) will be written as an NDEF message.",
                                color = SC.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared status panel: it fills the width with a 10% alpha tint of color and reuses color for the
 * icon and title.
 */
@Composable
private fun InfoCard(color: Color, title: String, body: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(16.dp),
        color    = color.copy(alpha = 0.1f),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon is chosen by comparing color against SC.success. That color gets a
                // check mark, and every other color, including SC.gold for the NFC-off notice,
                // gets the error outline.
                Icon(
                    if (color == SC.success) Icons.Default.CheckCircle else Icons.Default.ErrorOutline,
                    null, Modifier.size(20.dp), tint = color,
                )
                Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // Body text is always SC.muted whatever the color, so only the header carries the
            // status tint.
            Text(body, color = SC.muted, fontSize = 13.sp)
        }
    }
}
