/*
 * Binds the QR scan route to QrScanScreen. A scanned card is stored as the view model's pending
 * card, and the scanner is then replaced by the card popup route.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.ui.screens.QrScanScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavQrScanDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onCardScanned =
            remember(vm, nav) {
                { card: ReceivedCard ->
                    vm.setPendingCard(card)
                    nav.navigate(Routes.CARD_POPUP) {
                        // A repeated scan reuses the popup already on top instead of stacking
                        // another.
                        launchSingleTop = true
                        // Removing QR_SCAN itself means pressing back from the popup skips the
                        // scanner.
                        popUpTo(Routes.QR_SCAN) { inclusive = true }
                    }
                }
            }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        QrScanScreen(vm = vm, onCardScanned = onCardScanned, onBack = onBack)
    }
}
