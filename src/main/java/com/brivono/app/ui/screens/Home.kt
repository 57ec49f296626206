package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.viewmodel.MainViewModel

// Placeholder until its issue lands: the card's name, as the real home shows it too.
@Composable
fun HomeScreen(
    vm: MainViewModel, onSettings: () -> Unit, onQrScan: () -> Unit, onQrShow: () -> Unit,
    onNfcWrite: () -> Unit, onNearby: () -> Unit,
) {
    val card by vm.userCard.collectAsStateWithLifecycle()
    Column { Text("Home"); Text(card.name) }
}
