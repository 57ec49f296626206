/*
 * Binds the nearby route to NearbyScreen, passing the shared view model and a back action that
 * pops the current entry.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.NearbyScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavNearbyDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on nav, so recompositions reuse one lambda, and the trailing Unit makes its type
        // () -> Unit.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        NearbyScreen(vm = vm, onBack = onBack)
    }
}
