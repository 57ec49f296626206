/*
 * Shows the restore screen as a navigation destination; a completed restore goes to home, and a
 * back request pops this entry.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.RestoreScreen
import com.brivono.app.viewmodel.MainViewModel

// ─────────────────────────────────────────
// RESTORE
// ─────────────────────────────────────────
class RestoreDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    /**
     * The inclusive popUpTo to welcome removes welcome and everything above it, so back from home
     * cannot reopen restore or welcome.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RestoreScreen(vm, onRestored = {
            nav.navigate(Routes.HOME) { popUpTo(Routes.WELCOME) { inclusive = true } }
        }, onBack = { nav.popBackStack() })
}
