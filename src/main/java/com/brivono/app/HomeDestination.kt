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
     * Each callback pushes a plain route with no popUpTo or launchSingleTop, so home stays beneath
     * it and every call adds a new back-stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        HomeScreen(
            vm,
            onSettings = { nav.navigate("settings") },
            onQrScan   = { nav.navigate("qr_scan") },
            onQrShow   = { nav.navigate("qr_show") },
            onNfcWrite = { nav.navigate("nfc_write") },
            onNearby   = { nav.navigate("nearby")    }
        )
}
