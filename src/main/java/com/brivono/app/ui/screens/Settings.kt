/*
 * Builds the settings screen as captioned groups of tiles, most of which only forward to
 * navigation callbacks from the caller. Actions that change data go through MainViewModel: the PIN
 * dialog sets a PIN and unlocks, Remove PIN clears it, Export puts the exported text on the
 * clipboard, and Clear Connections confirms before calling clearConnections. Two remembered
 * booleans decide which dialog is shown. Because remember does not survive recreation, an open
 * dialog closes on rotation.
 */
package com.brivono.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.nfc.NfcAdapter
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.ble.BleManager
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
fun SettingsScreen(
    vm: MainViewModel, onBack: () -> Unit, onCardEditor: () -> Unit, onHomeEditor: () -> Unit,
    onQrShow: () -> Unit, onQrScan: () -> Unit, onNfcWrite: () -> Unit, onNearby: () -> Unit,
    onConnections: () -> Unit, onPrivacy: () -> Unit,
) {
    val context = LocalContext.current
    // An empty appPin means no PIN is set. Any other value swaps the Set tile for Change and
    // Remove.
    val appPin by vm.appPin.collectAsStateWithLifecycle()
    var pinDialog by remember { mutableStateOf(false) }
    var clearDialog by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = SC.onSurface, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = SC.onSurface) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SettingsGroup("MY CARD") {
                SettingsSectionActions(onCardEditor, onQrShow, onQrScan, onNfcWrite)
                SettingTile(Icons.Default.Wallpaper, "Home Screen", "Background gradient or wallpaper", onHomeEditor)
                SettingTile(Icons.Default.People, "Connections", "People you've swapped cards with", onConnections)
            }
            SettingsGroup("NEARBY") {
                // The NFC adapter is looked up on each recomposition, and getDefaultAdapter
                // returns null on devices without NFC. BleManager.running is collected with
                // collectAsState, which keeps collecting for as long as this group stays in
                // composition.
                SettingsSectionNearby(onNearby, context, NfcAdapter.getDefaultAdapter(context), BleManager.running.collectAsState())
            }
            SettingsGroup("SECURITY") {
                if (appPin.isEmpty()) {
                    SettingTile(Icons.Default.Lock, "Set PIN", "Lock the app with a PIN") { pinDialog = true }
                } else {
                    SettingTile(Icons.Default.Lock, "Change PIN", "The app asks for it on return") { pinDialog = true }
                    // Removing the PIN takes effect at once, with no confirmation step.
                    SettingTile(Icons.Default.LockOpen, "Remove PIN", "Open the app without a PIN") { vm.clearPin() }
                }
            }
            SettingsGroup("DATA") {
                SettingTile(Icons.Default.Upload, "Export Account", "Copy your card as text to restore later") {
                    // The clip label is fixed, and its body is whatever exportAccount returns,
                    // copied as plain text.
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("BrivoNo account", vm.exportAccount()))
                    Toast.makeText(context, "Account copied to clipboard", Toast.LENGTH_SHORT).show()
                }
                SettingTile(Icons.Default.DeleteSweep, "Clear Connections", "Forget everyone you've swapped with") { clearDialog = true }
            }
            SettingsGroup("ABOUT") {
                SettingTile(Icons.Default.PrivacyTip, "Privacy Policy", "What BrivoNo keeps and shares", onPrivacy)
            }
        }
    }

    // The dialogs are composed after the Scaffold, so they appear above it. onSave only fires once
    // the entry has at least 4 digits, because PinDialog disables Save until then.
    if (pinDialog) PinDialog(onDismiss = { pinDialog = false }) { pin ->
        // Setting a PIN must not lock the user out of the session they are in.
        vm.setPin(pin); vm.unlock(); pinDialog = false
    }
    // Only the confirm button clears. Tapping outside or pressing Cancel just closes the dialog.
    if (clearDialog) AlertDialog(
        onDismissRequest = { clearDialog = false },
        title = { Text("Clear connections?") },
        text = { Text("Your connection list will be emptied.") },
        confirmButton = { TextButton(onClick = { vm.clearConnections(); clearDialog = false }) { Text("Clear", color = SC.error) } },
        dismissButton = { TextButton(onClick = { clearDialog = false }) { Text("Cancel") } },
        containerColor = SC.surface
    )
}

/**
 * The caption sits above a single clipped surface column. The caller's tiles run in ColumnScope
 * inside that column, so they share one card with 18 dp corners.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = SC.muted, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, fontSize = 12.sp)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(SC.surface), content = content)
    }
}

/**
 * Each edit keeps only digits and cuts the result to 8, so pasting "12ab3456789" leaves
 * "12345678". Save stays disabled below 4 digits, which gives the 4 to 8 range. The entry is local
 * to the dialog, and the dialog leaves composition when closed, so reopening starts with an empty
 * field.
 */
@Composable
private fun PinDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set PIN") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { v -> pin = v.filter(Char::isDigit).take(8) },
                label = { Text("4 to 8 digits") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                shape = RoundedCornerShape(12.dp)
            )
        },
        confirmButton = { TextButton(onClick = { onSave(pin) }, enabled = pin.length >= 4) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = SC.surface
    )
}
