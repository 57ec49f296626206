package com.brivono.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivono.app.viewmodel.MainViewModel

// Placeholder until its issue lands.
@Composable
fun SettingsScreen(
    vm: MainViewModel, onBack: () -> Unit, onCardEditor: () -> Unit, onHomeEditor: () -> Unit,
    onQrShow: () -> Unit, onQrScan: () -> Unit, onNfcWrite: () -> Unit, onNearby: () -> Unit,
    onConnections: () -> Unit, onPrivacy: () -> Unit,
) { Text("Settings") }
