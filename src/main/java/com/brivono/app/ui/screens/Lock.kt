/*
 * Shows a full-screen PIN lock that calls onUnlock once the typed digits pass PinHasher.verify
 * against the stored pin. AppLockScreen keeps the typed digits and a wrong flag in remembered
 * state, and PinPad only reports taps back through its two callbacks. A LaunchedEffect keyed on
 * the typed text checks it as soon as it reaches the expected length. A failed check turns the
 * dots red, shakes them, waits 450 ms and then clears the entry.
 */
package com.brivono.app.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivono.app.data.PinHasher
import com.brivono.app.ui.theme.SC
import kotlinx.coroutines.delay

/* ---- full-screen PIN lock ---- */

@Composable fun AppLockScreen(pin: String, onUnlock: () -> Unit) {
    val ctx = LocalContext.current
    // The expected digit count comes from the stored pin and is recomputed only when pin changes;
    // both the check and the digit limit compare against it.
    val len = remember(pin) { PinHasher.length(pin) }
    var entered by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // While wrong is true the row's target is 14 px to the right, and the low damping makes it
    // overshoot and wobble. Clearing wrong springs it back to zero.
    val shake by animateIntOffsetAsState(
        targetValue = if (wrong) IntOffset(14, 0) else IntOffset.Zero,
        animationSpec = spring(dampingRatio = 0.2f, stiffness = 10000f),
        label = "shake")

    // Check the PIN the moment it reaches full length.
    LaunchedEffect(entered) {
        // The effect restarts on every change to entered, but it acts only at exactly len
        // characters. onDigit never lets entered grow past len, so a full entry is checked once.
        if (entered.length == len) {
            if (PinHasher.verify(entered, pin)) {
                // On success entered stays full, so onDigit ignores any further taps.
                doHaptic(ctx, "double"); onUnlock()
            } else {
                // During the delay onDigit is blocked because entered is full, and onBack is
                // blocked by wrong. The entry therefore stays frozen until it is reset.
                wrong = true; doHaptic(ctx, "heavy")
                // entered is cleared before wrong is reset, so the dots come back empty in their
                // normal colours. The new empty value restarts the effect, which then does
                // nothing.
                delay(450); entered = ""; wrong = false
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(SC.primaryDark.copy(0.4f), SC.bg))), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(SC.primary.copy(0.15f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Lock, null, Modifier.size(34.dp), tint = SC.primary)
            }
            Text("Enter PIN", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("BrivoNo is locked", color = SC.muted, fontSize = 13.sp)

            // PIN dots — one per digit, filled as entered; red on a wrong PIN.
            Row(Modifier.offset { shake }, horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // At least four dots are drawn. For example, len 6 gives 6 dots, while len 3 gives
                // 4 dots and the fourth can never fill.
                repeat(len.coerceAtLeast(4)) { i ->
                    val filled = i < entered.length
                    // A filled dot uses the error colour while wrong is set and the primary colour
                    // otherwise. An empty dot shows only its border.
                    Box(Modifier.size(18.dp).clip(CircleShape)
                        .background(if (filled) (if (wrong) SC.error else SC.primary) else Color.Transparent)
                        .border(2.dp, if (wrong) SC.error else SC.primary.copy(0.6f), CircleShape))
                }
            }

            Spacer(Modifier.height(8.dp))
            // Digits past len, and backspace while wrong, are ignored, so nothing changes during the
            // 450 ms wrong-PIN pause. Haptics fire on every tap regardless.
            PinPad(onDigit = { d -> if (entered.length < len) entered += d; doHaptic(ctx) },
                onBack = { if (entered.isNotEmpty() && !wrong) entered = entered.dropLast(1); doHaptic(ctx) })
        }
    }
}

/**
 * Lays out a 4×3 keypad. An empty key becomes a blank 68 dp gap, "<" becomes backspace, and every
 * other key passes its label to onDigit.
 */
@Composable private fun PinPad(onDigit: (String) -> Unit, onBack: () -> Unit) {
    // The bottom row puts 0 in the centre, with a blank slot on the left and backspace on the
    // right.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "<"))
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    if (key.isEmpty()) {
                        Spacer(Modifier.size(68.dp))
                    } else if (key == "<") {
                        // The backspace key has no fill, unlike the digit keys.
                        Box(Modifier.size(68.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                            Icon(Icons.AutoMirrored.Filled.Backspace, null, Modifier.size(26.dp), tint = SC.muted)
                        }
                    } else {
                        Box(Modifier.size(68.dp).clip(CircleShape).background(Color.White.copy(0.07f)).clickable { onDigit(key) },
                            contentAlignment = Alignment.Center) {
                            Text(key, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
