/*
 * Binds the NFC write route to NfcWriteScreen with the shared view model and a back action that
 * pops the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.NfcWriteScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavNfcWriteDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Remembered on nav so the screen gets a stable callback, and the explicit Unit hides
        // popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        NfcWriteScreen(vm = vm, onBack = onBack)
    }
}
