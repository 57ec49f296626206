/*
 * Restores an account from pasted export text. The text from the field goes to
 * MainViewModel.importAccount, and its Boolean result decides what happens: true calls onRestored,
 * false shows an inline error. The text and the error are held in rememberSaveable state, so both
 * survive rotation. Any edit clears the error, so an old message never sits beside changed text.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
fun RestoreScreen(vm: MainViewModel, onRestored: () -> Unit, onBack: () -> Unit) {
    // An empty string means there is no error to show.
    var text by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Restore Account", color = SC.onSurface, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SC.onSurface) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Paste the account text you exported from BrivoNo.", color = SC.muted, fontSize = 14.sp)
            // The change handler also clears the error, so a failed attempt's message disappears
            // on the first keystroke. The fixed 180 dp height leaves room for long multi-line
            // export text.
            OutlinedTextField(
                text, { text = it; error = "" }, Modifier.fillMaxWidth().height(180.dp),
                label = { Text("Account text") }, shape = RoundedCornerShape(14.dp), colors = scFieldColors()
            )
            if (error.isNotEmpty()) Text(error, color = SC.error, fontSize = 13.sp)
            Button(
                onClick = { if (vm.importAccount(text)) onRestored() else error = "That text isn't a BrivoNo account export" },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SC.primary)
            ) { Text("Restore", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        }
    }
}
