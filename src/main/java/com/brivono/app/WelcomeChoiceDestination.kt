/*
 * Shows the welcome choice screen as a navigation destination, pushing the setup or restore route
 * depending on the option chosen.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.WelcomeChoiceScreen

// ─────────────────────────────────────────
// WELCOME
// ─────────────────────────────────────────
class WelcomeChoiceDestination(private val nav: NavHostController) {
    /**
     * Plain navigate keeps welcome on the stack beneath either route, which later popUpTo welcome
     * calls then clear.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        WelcomeChoiceScreen(onSetup = { nav.navigate(Routes.SETUP) }, onRestore = { nav.navigate(Routes.RESTORE) })
}
