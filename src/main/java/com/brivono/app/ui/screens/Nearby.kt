/*
 * Builds the Nearby screen in Compose from the user's card in the view model and the device list
 * and running flag held by BleManager. It drives a BleService only through start and stop intents.
 * Bluetooth state picks what is shown: with no adapter, a message; with the adapter off, a button
 * that opens the system enable request; otherwise a radar, a scan switch and a device list. The
 * entry effect, the enable-result callback and the switch all start scanning through startScan
 * with a payload built from the card. Connect reads a peer's text over BLE, parses it, and raises
 * a notification unless that address is banned.
 */
package com.brivono.app.ui.screens

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.ble.BleManager
import com.brivono.app.data.model.UserCard
import com.brivono.app.receivers.NotificationHelper
import com.brivono.app.services.BleService
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

/**
 * NEARBY — Bluetooth LE proximity discovery.
 *
 * Being here hands your card to the foreground BLE service, so nearby
 * BrivoNo phones can discover it, and the radar lists the phones
 * around you that have this screen open too.
 */
@Composable
fun NearbyScreen(vm: MainViewModel, onBack: () -> Unit) {
    val userCard by vm.userCard.collectAsStateWithLifecycle()
    // Both flows are read straight from BleManager rather than the view model. Collection pauses
    // while the screen is below STARTED and resumes with the current value.
    val devices by BleManager.devices.collectAsStateWithLifecycle()
    val running by BleManager.running.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Remembered once per composition. It is null when the system service is missing or is not a
    // BluetoothManager, and the body treats that as a phone without Bluetooth.
    val adapter = remember {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }
    // A snapshot taken at first composition. Only the enable-result callback updates it, so
    // switching Bluetooth off elsewhere does not change it while this screen stays composed.
    var btOn by remember { mutableStateOf(adapter?.isEnabled == true) }
    // Holds the address whose Connect is in progress, or null. It disables only that row's button
    // and swaps its label for a spinner; the tap sets it and the read callback clears it.
    var connectingAddr by remember { mutableStateOf<String?>(null) }

    val enableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored and the adapter is asked again, because the user may have
        // declined. Scanning starts only if Bluetooth is now really on.
        btOn = adapter?.isEnabled == true
        if (btOn) startScan(context, vm.buildPayload(userCard), userCard.name)
    }

    // Start scanning right away when Bluetooth is already on.
    DisposableEffect(Unit) {
        // Runs once when the screen enters composition, using the card as it is at that moment. A
        // later card change reaches the service only when scanning is started again.
        if (adapter?.isEnabled == true) {
            startScan(context, vm.buildPayload(userCard), userCard.name)
        }
        // Leaving the screen sends no stop intent. The only stop path here is the switch calling
        // stopScan.
        onDispose { /* scan keeps running in the foreground service */ }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nearby", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SC.bg, titleContentColor = SC.onSurface
                )
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {

            // return@Column ends the column body early, so nothing below is drawn for a phone
            // without an adapter.
            if (adapter == null) {
                CenterMessage("This phone has no Bluetooth. Use QR instead.")
                return@Column
            }
            // Shown until the enable callback sets btOn. Both the button here and the switch send
            // the same system request through enableLauncher.
            if (!btOn) {
                Column(
                    Modifier.fillMaxSize().padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box(
                        Modifier.size(96.dp).clip(CircleShape)
                            .background(SC.primary.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.Bluetooth, null, Modifier.size(48.dp), tint = SC.primary) }
                    Spacer(Modifier.height(16.dp))
                    Text("Bluetooth is off", color = SC.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Turn it on to discover people nearby.",
                        color = SC.muted, fontSize = 14.sp, textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SC.primary)
                    ) { Text("Turn On Bluetooth") }
                }
                return@Column
            }

            // Radar animation
            Box(
                Modifier.fillMaxWidth().height(190.dp),
                contentAlignment = Alignment.Center
            ) {
                // The rings are drawn either way, but the pulse and the sweeping wedge appear only
                // while running is true.
                Radar(active = running)
                Box(
                    Modifier.size(58.dp).clip(CircleShape)
                        .background(Brush.radialGradient(listOf(SC.primary, SC.primaryDark))),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Default.Bluetooth, null, Modifier.size(28.dp), tint = Color.White) }
            }

            // Toggle row
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        if (running) "Scanning…" else "Scan paused",
                        color = SC.onSurface, fontWeight = FontWeight.SemiBold
                    )
                    Text("You're also discoverable to others", color = SC.muted, fontSize = 12.sp)
                }
                // checked follows BleManager.running rather than local state, so the switch moves
                // only once the manager reports the change.
                Switch(
                    checked = running,
                    onCheckedChange = { on ->
                        doHaptic(context)
                        toggleScan(adapter, enableLauncher, context, vm, userCard, on)
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = SC.primary)
                )
            }

            // An empty list shows a hint worded by running: keep waiting while scanning, or turn
            // scanning on when paused.
            if (devices.isEmpty()) {
                CenterMessage(
                    if (running) "Looking for nearby BrivoNo phones…\nAsk them to open Nearby too."
                    else "Turn scanning on to find people."
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by address keeps each row's identity when the list reorders or signal
                    // values change. LazyColumn throws if two items share a key, so addresses must
                    // be unique in the list.
                    items(devices, key = { it.address }) { d ->
                        val connecting = connectingAddr == d.address
                        SCCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SCAvatar(initials(d.name), size = 46.dp)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(d.name, color = SC.onSurface, fontWeight = FontWeight.Bold)
                                    Text(signalLabel(d.rssi), color = SC.muted, fontSize = 12.sp)
                                }
                                // Each tap starts one BLE read for that address and blocks repeat
                                // taps on the same row until the callback clears connectingAddr.
                                Button(
                                    enabled = !connecting,
                                    onClick = {
                                        doHaptic(context)
                                        connectingAddr = d.address
                                        BleManager.connectAndRead(context, d.address) { text ->
                                            connectingAddr = null
                                            // Parsing runs only on non-null text. A failed read
                                            // and a failed parse both end in the same toast.
                                            val card = text?.let { vm.parsePayload(it, d.address, "BLE") }
                                            if (text == null || card == null) {
                                                Toast.makeText(context, "Couldn't read ${d.name}'s card", Toast.LENGTH_SHORT).show()
                                            } else if (!vm.banManager.isBanned(d.address)) {
                                                // The raw text is passed along with the address and
                                                // the parsed name.
                                                NotificationHelper.showConnectionRequest(context, d.address, card.name, text)
                                            }
                                        }
                                    },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = SC.primary)
                                ) {
                                    if (connecting) {
                                        CircularProgressIndicator(
                                            Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp
                                        )
                                    } else Text("Connect")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CenterMessage(text: String) {
    // Fills the remaining space and centres the padded text both ways.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = SC.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(32.dp))
    }
}

@Composable
private fun Radar(active: Boolean) {
    // Both values share one infinite transition. They keep animating while inactive; active only
    // changes what is drawn.
    val inf = rememberInfiniteTransition(label = "radar")
    // Goes 0 to 360 degrees in 2200 ms at linear speed and restarts, a steady turn of about 164
    // degrees per second.
    val sweep by inf.animateFloat(0f, 360f,
        infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart), label = "s")
    // Goes 0.3 to 1 and back, 1600 ms each way. Multiplied by 0.18, the ring alpha swings between
    // 0.054 and 0.18; when inactive it stays at 0.1.
    val pulse by inf.animateFloat(0.3f, 1f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "p")
    Canvas(Modifier.size(180.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // Three rings at 45%, 70% and full half of the smaller side. On the 180 dp canvas their
        // radii are about 40.5, 63 and 90 dp.
        listOf(0.45f, 0.7f, 1f).forEach { f ->
            drawCircle(
                SC.primary.copy(alpha = if (active) pulse * 0.18f else 0.1f),
                radius = size.minDimension / 2f * f, center = c, style = Stroke(2f)
            )
        }
        if (active) {
            // Draws an 80 degree pie slice starting at the sweep angle over the whole canvas. The
            // sweep gradient stays fixed around the centre and peaks halfway round, so the wedge
            // shows most on the left and fades toward the right.
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(
                        Color.Transparent,
                        SC.primary.copy(alpha = 0.45f),
                        Color.Transparent
                    )
                ),
                startAngle = sweep, sweepAngle = 80f, useCenter = true
            )
        }
    }
}

/**
 * The intent carries the card payload and the name as extras under BleService's keys.
 */
private fun startScan(context: Context, payload: String, name: String) {
    val i = Intent(context, BleService::class.java).apply {
        action = BleService.ACTION_START
        putExtra(BleService.EXTRA_PAYLOAD, payload)
        putExtra(BleService.EXTRA_NAME, name)
    }
    // ContextCompat starts a foreground service on Android 8.0 and later, which obliges the
    // service to call startForeground promptly, and a plain service on older versions.
    ContextCompat.startForegroundService(context, i)
}

private fun stopScan(context: Context) {
    // Stopping sends ACTION_STOP through startService rather than calling stopService, so the
    // service handles the stop action itself.
    val i = Intent(context, BleService::class.java).apply { action = BleService.ACTION_STOP }
    context.startService(i)
}

private fun toggleScan(
    adapter: BluetoothAdapter?,
    enableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    vm: MainViewModel,
    userCard: UserCard,
    on: Boolean
) {
    // When turning on with Bluetooth off or no adapter, the system request is launched instead,
    // and scanning begins from enableLauncher's callback. Turning off always stops, whatever the
    // adapter state.
    if (on) {
        if (adapter?.isEnabled != true) {
            enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else startScan(context, vm.buildPayload(userCard), userCard.name)
    } else stopScan(context)
}

/**
 * Strictly greater-than thresholds: -59 is very close, -60 through -74 is nearby, and -75 or lower
 * is far.
 */
private fun signalLabel(rssi: Int) = when {
    rssi > -60 -> "Very close • strong signal"
    rssi > -75 -> "Nearby"
    else -> "Far • weak signal"
}
