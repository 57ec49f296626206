/*
 * Binds the onboarding route to OnboardingScreen. When onboarding finishes, the view model records
 * it and navigation moves to the welcome route, dropping onboarding from the back stack.
 */
package com.brivono.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivono.app.ui.screens.OnboardingScreen
import com.brivono.app.viewmodel.MainViewModel

internal class AppNavOnboardingDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onDone = remember(vm, nav) {
            {
                vm.setOnboarded()
                nav.navigate(Routes.WELCOME) {
                    // inclusive = true removes the onboarding entry itself, so pressing back from
                    // welcome cannot return here.
                    popUpTo(Routes.ONBOARDING) { inclusive = true }
                }
            }
        }
        OnboardingScreen(onFinish = onDone)
    }
}
