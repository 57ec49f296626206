package com.brivono.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivono.app.viewmodel.MainViewModel

// Placeholder until its issue lands.
@Composable
fun RestoreScreen(vm: MainViewModel, onRestored: () -> Unit, onBack: () -> Unit) { Text("Restore") }
