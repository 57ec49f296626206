/*
 * Shows the list of connections held by the view model, inside a Scaffold whose top bar has a back
 * arrow and two action icons. The list is read from vm.connections as lifecycle-aware state, so
 * the screen recomposes whenever that value changes. An empty list gives a centred placeholder. A
 * non-empty list gives a lazy column with a count header and then one rounded card per entry. Each
 * action icon starts an activity through an explicit Intent, and the back arrow only calls onBack,
 * so the caller decides where navigation goes.
 */
package com.brivono.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivono.app.QrActivity
import com.brivono.app.TagWriteActivity
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

/**
 * The screen holds no state of its own beyond what it collects, and it leaves navigation to the
 * caller through onBack.
 */
@Composable
fun ConnectionsScreen(vm: MainViewModel, onBack: () -> Unit) {
    // This call takes no initial value, so vm.connections has to be a StateFlow whose current
    // value is the first one shown. Collection pauses while the lifecycle is below STARTED and
    // resumes when it returns.
    val conns by vm.connections.collectAsStateWithLifecycle()
    // The context is taken from the composition so the action buttons can launch activities from
    // within their click lambdas.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Connections",
                        color = SC.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.KeyboardArrowDown, null) }
                },
                actions = {
                    IconButton(onClick = {
                        context.startActivity(
                            Intent(context, TagWriteActivity::class.java)
                        )
                    }) {
                        // The muted tint is the same on both actions, so they look the same as
                        // each other and unlike the title.
                        Icon(Icons.Default.Nfc, null, tint = SC.muted)
                    }
                    IconButton(onClick = {
                        context.startActivity(Intent(context, QrActivity::class.java))
                    }) {
                        Icon(Icons.Default.QrCodeScanner, null, tint = SC.muted)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = SC.bg,
                    titleContentColor = SC.onSurface
                )
            )
        },
        containerColor = SC.bg
    ) { pad ->
        if (conns.isEmpty()) {
            // Padding with pad keeps the placeholder clear of the top bar, and filling the size
            // lets the content be centred on the whole remaining area.
            Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // clip comes before background, so the surface colour is drawn as a 90 dp
                    // circle. In the other order it would fill a square.
                    Box(
                        modifier = Modifier
                            .size(90.dp)
                            .clip(CircleShape)
                            .background(SC.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.PeopleOutline,
                            null,
                            modifier = Modifier.size(44.dp),
                            tint = SC.muted
                        )
                    }
                    // The placeholder shows only while the collected list is empty, and it is
                    // replaced as soon as an entry arrives.
                    Text(
                        "No connections yet",
                        color = SC.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "Tap, scan a QR, or read an NFC tag to connect.",
                        color = SC.muted
                    )
                }
            }
        } else {
            // This branch runs only when conns has at least one entry, so the header count below
            // is never zero.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The header is a separate first item of the lazy column. With 3 connections it
                // reads "CONNECTED · 3", and the column holds 4 items.
                item {
                    Text(
                        "CONNECTED · ${conns.size}",
                        color = SC.muted,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                        fontSize = 12.sp
                    )
                }
                // Each connection gets its own card, in list order. No key is passed, so items are
                // tracked by their position.
                items(conns) { e ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(SC.surface)
                    ) {
                        // The entry's content is drawn inside a full-width box with 20 dp rounded
                        // corners. Its clip-then-background order gives the rounded surface shape.
                        ConnectionItemContent(e)
                    }
                }
            }
        }
    }
}
