/*
 * Binds the card popup route to CardPopupScreen, supplying a back action that first clears the
 * view model's pending card and then pops this destination off the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.CardPopupScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavCardPopupDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack =
            remember(vm, nav) {
                {
                    // Cleared before popping, so the pending card set by the scan flow does not
                    // outlive the popup.
                    vm.setPendingCard(null)
                    nav.popBackStack()
                    Unit
                }
            }
        CardPopupScreen(vm = vm, onBack = onBack)
    }
}
