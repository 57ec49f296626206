/*
 * Binds the connections route to ConnectionsScreen with the shared view model and a back action
 * that pops the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.ConnectionsScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavConnectionsDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Remembered per controller so the lambda stays stable across recompositions, and the
        // trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ConnectionsScreen(vm = vm, onBack = onBack)
    }
}
