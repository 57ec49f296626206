/*
 * Shows the card editor screen with the shared view model and a back action that pops the
 * navigation stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.CardEditorScreen
import com.brivono.app.viewmodel.MainViewModel

class CardEditorDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        CardEditorScreen(
            vm = vm,
            onBack = remember(nav) { { nav.popBackStack() } }
        )
    }
}
