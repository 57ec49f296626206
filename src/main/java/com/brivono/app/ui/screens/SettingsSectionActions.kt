/*
 * Shows four action tiles in a fixed order, each a SettingTile whose click goes straight to the
 * matching callback the caller passes in; it keeps no state and does no work of its own.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.runtime.Composable

/**
 * As a ColumnScope extension it adds the tiles to the caller's Column, which sets their layout and
 * spacing.
 */
@Composable
internal fun ColumnScope.SettingsSectionActions(
    onCardEditor: () -> Unit, onShowQr: () -> Unit, onScanQr: () -> Unit, onNfcWrite: () -> Unit
) {
    SettingTile(icon = Icons.Default.EditNote, title = "Edit My Card", subtitle = "Name, contact, color, style", onClick = onCardEditor)
    SettingTile(icon = Icons.Default.QrCode, title = "Show My QR", subtitle = "Let anyone scan your card", onClick = onShowQr)
    SettingTile(icon = Icons.Default.QrCodeScanner, title = "Scan a QR", subtitle = "Receive someone's card", onClick = onScanQr)
    SettingTile(icon = Icons.Default.Nfc, title = "Write to NFC Tag", subtitle = "Save your card onto a physical tag", onClick = onNfcWrite)
}
