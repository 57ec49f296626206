/*
 * Shows the card setup screen as a navigation destination; when setup finishes it goes to home,
 * removing the welcome entry and every entry above it from the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.CardSetupScreen
import com.brivono.app.viewmodel.MainViewModel

// ─────────────────────────────────────────
// CARD SETUP
// ─────────────────────────────────────────
class CardSetupDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    /**
     * Because of that inclusive pop, pressing back from home cannot return to setup or welcome.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        CardSetupScreen(vm, onDone = { nav.navigate(Routes.HOME) { popUpTo(Routes.WELCOME) { inclusive = true } } })
}
