/*
 * Shows a fixed privacy statement as a scrolling list of headed paragraphs under a top bar with a
 * back arrow. The text lives in POLICY as heading-to-body pairs, and PrivacyPolicyScreen renders
 * every pair in list order. The screen holds no state and reads nothing from the view model, so
 * changing what users read means editing those strings and nothing else. The only way out is
 * onBack, wired to the navigation arrow.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivono.app.ui.theme.SC

/** Heading and body of each part of the statement, in reading order. */
private val POLICY = listOf(
    "Your card stays on your phone" to
        "BrivoNo has no account server. Your card, your home screen settings, your PIN (stored only as a salted hash) " +
        "and the list of people you have swapped cards with are kept in the app's private storage on this phone.",
    "How your card travels" to
        "Your card leaves the phone only when you share it: as a QR code someone scans, on an NFC tag you write, " +
        "or over Bluetooth LE while Nearby is on. Only the contact fields you mark visible are included.",
    "Nearby (Bluetooth)" to
        "While Nearby is on, your phone announces the start of your name to BrivoNo users around you, and a phone " +
        "that asks can read your shared card. A card read from someone nearby opens only after you allow it.",
    "Truecaller verification" to
        "If you verify your number with Truecaller, the app exchanges a one-time code with Truecaller's server to read " +
        "your verified name and phone number. This is the only time BrivoNo talks to a server.",
    "Permissions" to
        "The camera scans QR codes, NFC reads and writes tags, Bluetooth finds people nearby, and notifications " +
        "tell you about incoming cards. Each is used only for that feature.",
    "Export and deleting" to
        "Export copies your card as text to the clipboard so you can restore it; where you keep it is up to you. " +
        "Clear Connections empties your connection list; uninstalling the app deletes everything it stored."
)

/**
 * padding(pad) comes before verticalScroll so the content starts below the top bar. The 20 dp
 * padding comes after it, so that padding scrolls along with the text.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy Policy", color = SC.onSurface, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = SC.onSurface) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SC.bg, titleContentColor = SC.onSurface)
            )
        },
        containerColor = SC.bg
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Each Pair is destructured into a heading and a body. Each section gets its own
            // column, so the 6 dp gap inside a section is tighter than the 18 dp gap between
            // sections.
            POLICY.forEach { (heading, body) ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(heading, color = SC.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // No maxLines is set, so a body of any length wraps in full. The 20 sp line
                    // height adds spacing to the 14 sp body text.
                    Text(body, color = SC.muted, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }
    }
}
