/*
 * Shows the settings screen and turns its actions into navigation. Back pops the stack, and each
 * other callback pushes one route from Routes. The editors, QR, NFC, nearby, connections and
 * privacy screens therefore all open on top of settings.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.SettingsScreen
import com.brivono.app.viewmodel.MainViewModel

class SettingsDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            vm = vm,
            onBack        = remember(nav) { { nav.popBackStack() } },
            onCardEditor  = remember(nav) { { nav.navigate(Routes.CARD_EDITOR) } },
            onHomeEditor  = remember(nav) { { nav.navigate(Routes.HOME_EDITOR) } },
            onQrShow      = remember(nav) { { nav.navigate(Routes.QR_SHOW) } },
            onQrScan      = remember(nav) { { nav.navigate(Routes.QR_SCAN) } },
            onNfcWrite    = remember(nav) { { nav.navigate(Routes.NFC_WRITE) } },
            onNearby      = remember(nav) { { nav.navigate(Routes.NEARBY) } },
            onConnections = remember(nav) { { nav.navigate(Routes.CONNECTIONS) } },
            onPrivacy     = remember(nav) { { nav.navigate(Routes.PRIVACY) } }
        )
    }
}
