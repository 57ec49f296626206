/*
 * Binds the privacy policy route to PrivacyPolicyScreen, which takes no view model, only a back
 * action that pops the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.PrivacyPolicyScreen

internal class AppNavPrivacyPolicyDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        PrivacyPolicyScreen(onBack = onBack)
    }
}
