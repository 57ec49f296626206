package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.data.model.UserCard
import com.brivono.app.truecaller.TruecallerBridge
import com.brivono.app.truecaller.TruecallerBridge.TcState
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
internal fun scFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SC.onSurface, unfocusedTextColor = SC.onSurface,
    focusedBorderColor = SC.primary, unfocusedBorderColor = SC.surfaceVar,
    focusedLabelColor = SC.primary, unfocusedLabelColor = SC.muted, cursorColor = SC.primary
)

@Composable
private fun SetupField(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type), shape = RoundedCornerShape(14.dp), colors = scFieldColors()
    )

@Composable
fun CardSetupScreen(vm: MainViewModel, onDone: () -> Unit) {
    val activity = LocalContext.current as FragmentActivity
    val tc by TruecallerBridge.state.collectAsStateWithLifecycle()
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var telegram by rememberSaveable { mutableStateOf("") }
    var instagram by rememberSaveable { mutableStateOf("") }
    var website by rememberSaveable { mutableStateOf("") }
    var verified by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf("") }

    // Each result is taken once, then the bridge goes back to Idle.
    LaunchedEffect(tc) {
        when (val s = tc) {
            is TcState.Success -> {
                phone = s.phone
                if (name.isBlank()) name = s.name
                verified = true
                error = ""
                TruecallerBridge.clear()
            }
            is TcState.Failed -> { error = s.reason; TruecallerBridge.clear() }
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Your Card", color = SC.onSurface, fontWeight = FontWeight.SemiBold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("This is what others get when you share.", color = SC.muted, fontSize = 14.sp)
            if (TruecallerBridge.isUsable) {
                OutlinedButton(
                    onClick = { TruecallerBridge.start(activity) },
                    enabled = tc !is TcState.Running,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Continue with Truecaller", color = SC.secondary, fontWeight = FontWeight.SemiBold) }
            }
            SetupField("Name", name) { name = it; error = "" }
            SetupField("Phone", phone, KeyboardType.Phone) { phone = it; verified = false }
            if (verified) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Verified, null, Modifier.size(16.dp), tint = SC.success)
                Text("Number verified with Truecaller", color = SC.success, fontSize = 12.sp)
            }
            SetupField("Email", email, KeyboardType.Email) { email = it }
            SetupField("Telegram", telegram) { telegram = it }
            SetupField("Instagram", instagram) { instagram = it }
            SetupField("Website", website, KeyboardType.Uri) { website = it }
            if (error.isNotEmpty()) Text(error, color = SC.error, fontSize = 13.sp)
            Button(
                onClick = {
                    if (name.isBlank()) { error = "Please enter your name"; return@Button }
                    vm.saveCard(UserCard(
                        name = name.trim(), phone = phone.trim(), email = email.trim(), telegramId = telegram.trim(),
                        instagramId = instagram.trim(), website = website.trim(), verified = verified
                    ))
                    vm.setCardDone()
                    onDone()
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SC.primary)
            ) { Text("Create My Card", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        }
    }
}
