/*
 * Shows the home editor screen, passing the shared view model and a back action that pops the
 * controller's back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.HomeEditorScreen
import com.brivono.app.viewmodel.MainViewModel

class HomeEditorDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        HomeEditorScreen(
            vm = vm,
            onBack = remember(nav) { { nav.popBackStack() } }
        )
    }
}
