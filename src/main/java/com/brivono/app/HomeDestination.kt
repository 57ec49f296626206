/*
 * Shows the home screen as a navigation destination, turning each of its five action callbacks
 * into a push of the matching route.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.HomeScreen
import com.brivono.app.viewmodel.MainViewModel

// ─────────────────────────────────────────
// HOME
// ─────────────────────────────────────────
class HomeDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    /**
     * None of these calls pops anything, so pressing back from settings, QR scan, QR show, NFC
     * write or nearby returns to this home entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        HomeScreen(
            vm,
            onSettings = { nav.navigate(Routes.SETTINGS) },
            onQrScan   = { nav.navigate(Routes.QR_SCAN) },
            onQrShow   = { nav.navigate(Routes.QR_SHOW) },
            onNfcWrite = { nav.navigate(Routes.NFC_WRITE) },
            onNearby   = { nav.navigate(Routes.NEARBY) }
        )
}
