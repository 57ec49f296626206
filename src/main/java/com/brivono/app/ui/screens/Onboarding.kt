/*
 * Provides the first-run screens: a three-page swipeable introduction and a choice between
 * creating a card and restoring one. OnboardingScreen drives a HorizontalPager over introPages,
 * and the current page supplies the accent for the dot indicator and the button. The button
 * advances the pager in a coroutine, or calls onFinish on the last page. IntroArt draws each
 * page's illustration. ChoiceTile draws the two options of WelcomeChoiceScreen, which only
 * forwards taps to the caller's callbacks.
 */
package com.brivono.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivono.app.ui.theme.SC
import kotlinx.coroutines.launch

/**
 * A 150 dp circle filled with the accent at 15% opacity, with a 72 dp icon centred in the full
 * accent colour.
 */
@Composable
private fun IntroArt(icon: ImageVector, accent: Color) {
    Box(
        Modifier.size(150.dp).clip(CircleShape).background(accent.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, Modifier.size(72.dp), tint = accent) }
}

/**
 * The list order is the order of the pages and of the dots. Each entry passes the same colour to
 * IntroPage and to IntroArt, so the icon, the active dot and the button match on every page.
 */
private val introPages = listOf(
    IntroPage("Share by QR", "Show your card as a QR code, or scan someone else's to keep theirs.", SC.primary) {
        IntroArt(Icons.Default.QrCode2, SC.primary)
    },
    IntroPage("Tap with NFC", "Write your card to an NFC tag, or hold a tag to your phone to read one.", SC.secondary) {
        IntroArt(Icons.Default.Nfc, SC.secondary)
    },
    IntroPage("Meet people nearby", "Find BrivoNo users around you over Bluetooth and swap cards once they allow it.", SC.accent) {
        IntroArt(Icons.Default.Bluetooth, SC.accent)
    },
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // The page count comes from introPages.size through the lambda, so adding an entry adds both a
    // page and a dot with no other change.
    val pager = rememberPagerState { introPages.size }
    val scope = rememberCoroutineScope()
    // page and last are recomputed from currentPage on every recomposition. With three pages, last
    // is true only when currentPage is 2, where the button reads Get Started.
    val page = introPages[pager.currentPage]
    val last = pager.currentPage == introPages.lastIndex
    Column(
        Modifier.fillMaxSize().background(SC.bg).padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // weight(1f) gives the pager all the height left over after the dots and the button, which
        // keeps those two pinned at the bottom.
        HorizontalPager(pager, Modifier.weight(1f)) { i ->
            val p = introPages[i]
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically)
            ) {
                p.art()
                Text(p.title, color = SC.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(p.body, color = SC.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dot for the current page widens to 22 dp and takes that page's accent. The
            // others stay 8 dp circles in surfaceVar, so the indicator updates as currentPage
            // changes.
            introPages.indices.forEach { i ->
                Box(
                    Modifier.height(8.dp).width(if (i == pager.currentPage) 22.dp else 8.dp).clip(CircleShape)
                        .background(if (i == pager.currentPage) page.accent else SC.surfaceVar)
                )
            }
        }
        // Scrolling the pager suspends, so it is launched in the composition's coroutine scope. On
        // the last page onFinish runs directly and the pager does not move.
        Button(
            onClick = { if (last) onFinish() else scope.launch { advanceToNextPage(pager) } },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = page.accent)
        ) { Text(if (last) "Get Started" else "Next", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
    }
}

/**
 * clip comes before background and clickable, so the fill and the ripple both use the 18 dp
 * rounded shape. The padding after clickable keeps the padded area inside the touch target.
 * weight(1f) lets the text column take whatever width the 48 dp icon circle leaves.
 */
@Composable
private fun ChoiceTile(icon: ImageVector, title: String, subtitle: String, accent: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(SC.surface).clickable(onClick = onClick).padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(26.dp), tint = accent) }
        Column(Modifier.weight(1f)) {
            Text(title, color = SC.onSurface, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = SC.muted, fontSize = 13.sp)
        }
    }
}

/**
 * spacedBy with CenterVertically centres the heading, text and both tiles as one group. The screen
 * keeps no state of its own.
 */
@Composable
fun WelcomeChoiceScreen(onSetup: () -> Unit, onRestore: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(SC.bg).padding(horizontal = 28.dp, vertical = 52.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text("Welcome to BrivoNo", color = SC.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("Make your first card, or bring back one you exported.", color = SC.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        ChoiceTile(Icons.Default.Style, "Create a new card", "Your name and how to reach you", SC.primary, onSetup)
        ChoiceTile(Icons.Default.Restore, "Restore an account", "Paste the text you exported", SC.secondary, onRestore)
    }
}
