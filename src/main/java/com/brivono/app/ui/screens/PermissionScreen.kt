/*
 * Decides which runtime permissions this Android version needs, tracks whether they are granted
 * through Accompanist's multiple-permissions state, and holds the app's content behind a
 * permission screen until every one is granted or the user skips. PermissionGate owns all the
 * state: it builds the list once, creates a MultiplePermissionsState from the permission strings,
 * and keeps a skipped flag. PermissionScreen only reads that state to style each row and starts
 * the system request from its button. Grant results come back through the same state object, which
 * recomposes both the rows and the gate's choice between this screen and the content.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.brivono.app.ui.theme.SC

/**
 * The order of additions sets the order of rows on screen. CAMERA is always added; the other
 * permissions depend on the API level. On API 30 the list has only camera (1 entry). On API 31–32
 * it has camera plus the three Bluetooth entries (4). On API 33 and above notifications is added
 * as well (5).
 */
private fun neededPermissions(): List<PermInfo> = buildList {
    add(
        PermInfo(
            android.Manifest.permission.CAMERA,
            "Camera",
            "Scan QR codes to receive cards",
            Icons.Default.CameraAlt,
        )
    )
    // POST_NOTIFICATIONS is requested only from API 33 (TIRAMISU). Below that it is not in the
    // list, so allPermissionsGranted never waits on it.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        add(
            PermInfo(
                android.Manifest.permission.POST_NOTIFICATIONS,
                "Notifications",
                "Show connection requests",
                Icons.Default.Notifications,
            )
        )
    }
    // The three Bluetooth permissions are added only from API 31 (S). On older devices no
    // Bluetooth row appears and the gate does not depend on them.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        add(
            PermInfo(
                android.Manifest.permission.BLUETOOTH_SCAN,
                "Bluetooth Scan",
                "Find nearby BrivoNo users",
                Icons.Default.Bluetooth,
            )
        )
        add(
            PermInfo(
                android.Manifest.permission.BLUETOOTH_CONNECT,
                "Bluetooth Connect",
                "Exchange cards over Bluetooth",
                Icons.Default.Bluetooth,
            )
        )
        add(
            PermInfo(
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                "Bluetooth Advertise",
                "Let others discover you nearby",
                Icons.Default.Bluetooth,
            )
        )
    }
}

/**
 * Shown as a gate before the rest of the app is accessible.
 * Once all permissions are granted or the user skips, [content] is shown.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun PermissionGate(content: @Composable () -> Unit) {
    // remember keeps one list for the life of this composition, so the list passed to the
    // permission state stays the same on every recomposition.
    val required = remember { neededPermissions() }
    // Only the permission strings go to the state, in the same order as required. The screen later
    // matches rows to results by these strings.
    val state = rememberMultiplePermissionsState(required.map { it.permission })
    // The flag lives only in memory for this composition. Once it is true, the content is shown
    // whatever the grant status is, and nothing here sets it back to false.
    var skipped by remember { mutableStateOf(false) }

    // Reading allPermissionsGranted subscribes the gate to grant changes. When a request result
    // arrives, the gate recomposes and can switch to content without any extra callback. For
    // example, on API 30 granting CAMERA alone is enough.
    val allGranted = state.allPermissionsGranted
    // The screen stays up only while some permission is missing and the user has not skipped. A
    // partial grant, such as camera yes and Bluetooth no, keeps the screen showing.
    if (!allGranted && !skipped) {
        PermissionScreen(required, state, onSkip = { skipped = true })
    } else {
        content()
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun PermissionScreen(
    permissions: List<PermInfo>,
    multiState: MultiplePermissionsState,
    onSkip: () -> Unit,
) {
    // The set is built from the live state on each recomposition, so every row's look follows the
    // current grant status. Checking membership in the set avoids searching the list for each row.
    val grantedSet = multiState.permissions
        .filter { it.status.isGranted }
        .map { it.permission }
        .toSet()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SC.bg),
    ) {
        // The column can scroll, so on short screens up to five rows plus the buttons and note are
        // still reachable inside the fixed-size Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 52.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Icon
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(SC.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Security,
                    null,
                    modifier = Modifier.size(46.dp),
                    tint = SC.primary,
                )
            }

            Text(
                "App Permissions",
                color = SC.onSurface,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "BrivoNo needs these to tap, scan and share.\nNothing ever leaves your device.",
                color = SC.muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(4.dp))

            // Permission rows
            permissions.forEach { info ->
                val isGranted = info.permission in grantedSet
                // isGranted alone picks the fill colour, border colour and alpha. Granted rows
                // change appearance as soon as the state reports the grant.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = if (isGranted) SC.success.copy(alpha = 0.10f) else SC.surface,
                    border = BorderStroke(
                        1.dp,
                        if (isGranted) SC.success.copy(alpha = 0.40f) else SC.surfaceVar,
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Icon bubble
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isGranted) SC.success.copy(alpha = 0.20f)
                                    else SC.primary.copy(alpha = 0.15f)
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                info.icon,
                                null,
                                modifier = Modifier.size(22.dp),
                                tint = if (isGranted) SC.success else SC.primary,
                            )
                        }

                        // weight(1f) gives the text column all the width left over, so long
                        // reasons wrap and the check icon stays at the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(info.title, color = SC.onSurface, fontWeight = FontWeight.SemiBold)
                            Text(info.reason, color = SC.muted, fontSize = 12.sp)
                        }

                        // The check mark is drawn only for granted rows. Ungranted rows end with
                        // the text column.
                        if (isGranted) {
                            Icon(Icons.Default.CheckCircle, null, Modifier.size(22.dp), tint = SC.success)
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // Grant All button
            Button(
                onClick = { multiState.launchMultiplePermissionRequest() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SC.primary),
            ) {
                Text("Grant Permissions", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            // Skip
            TextButton(onClick = onSkip) {
                Text(
                    "Skip for Now",
                    color = SC.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Note about skipping
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = SC.surfaceVar,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Info, null, Modifier.size(16.dp), tint = SC.muted)
                    // This note is always shown, whatever is already granted. It sits below the
                    // skip button to explain what skipping leaves unavailable.
                    Text(
                        "Bluetooth won't work until permissions are granted. " +
                        "You can still use the rest of the app.",
                        color = SC.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
