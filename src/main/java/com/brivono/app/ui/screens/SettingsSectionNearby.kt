/*
 * Renders the nearby-sharing part of a settings column: a Bluetooth tile whose subtitle follows
 * the caller's running flag, and an NFC row whose icon, colours and status text depend on whether
 * the device adapter exists and is enabled. The caller owns the adapter, the context and the
 * running flag. Only the enabled flag is kept here; it is set at first composition and read again
 * on resume. Taps go either to onNearby or out to the system NFC settings.
 */
package com.brivono.app.ui.screens

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.brivono.app.ui.theme.SC

/**
 * Extension on ColumnScope, so it can only be called inside a Column. It emits the Bluetooth tile,
 * a divider and the NFC row; its only state of its own is whether NFC is on.
 */
@Composable
internal fun ColumnScope.SettingsSectionNearby(
    onNearby: () -> Unit, context: Context, nfc: NfcAdapter?, running: State<Boolean>
) {
    // Read again each time the screen resumes, so NFC switched on in Settings is seen on return.
    var nfcOn by remember { mutableStateOf(nfc?.isEnabled == true) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { nfcOn = nfc?.isEnabled == true }
    // Reading running.value here subscribes this composable to the State, so the subtitle switches
    // between its two texts whenever the caller flips the flag.
    SettingTile(
        icon = Icons.Default.Bluetooth,
        title = "Nearby (Bluetooth)",
        subtitle = if (running.value) "Scanning — tap to manage & exchange" else "Find & exchange with people around you",
        onClick = onNearby
    )
    HorizontalDivider(color = SC.surfaceVar)
    // NFC: tapping the row opens the system NFC settings
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                doHaptic(context)
                // With no adapter, the tap still gives haptic feedback but opens nothing. When NFC
                // is already enabled, the tap still opens settings, where it can be switched off.
                if (nfc != null) context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
            .padding(16.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Nfc,
                null,
                tint = if (nfcOn) SC.success else SC.muted
            )
            Column {
                Text("NFC", color = SC.onSurface, fontWeight = FontWeight.Medium)
                Text(
                    when (nfc) {
                        // A null adapter is checked before nfcOn, which is then always false, so
                        // the row reads as unsupported rather than merely off.
                        null -> "Not supported on this phone"
                        else -> if (nfcOn) "Enabled" else "Tap to enable"
                    },
                    color = if (nfcOn) SC.success else SC.muted,
                    fontSize = 12.sp)
            }
        }
        // The open-in-new hint appears only when the tap leads somewhere useful, which means the
        // adapter is present but NFC is off.
        if (nfc != null && !nfcOn) Icon(
            Icons.Default.OpenInNew,
            null,
            Modifier.size(18.dp),
            tint = SC.muted
        )
    }
}
