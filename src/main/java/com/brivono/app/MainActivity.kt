package com.brivono.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brivono.app.ui.screens.AppLockScreen
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

@Composable
fun AppNav(vm: MainViewModel) {
    val nav = rememberNavController()
    val boot by vm.boot.collectAsStateWithLifecycle()
    val pendingCard by vm.pendingCard.collectAsStateWithLifecycle()
    val appPin by vm.appPin.collectAsStateWithLifecycle()
    val unlocked by vm.unlocked.collectAsStateWithLifecycle()

    // Nothing below runs until boot state is ready, so the start destination is never picked from
    // unloaded flags.
    if (!boot.ready) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = SC.primary) }
        return
    }
    // An empty PIN means no lock. Returning here keeps the NavHost out of composition until
    // unlock() is called.
    if (appPin.isNotEmpty() && !unlocked) { AppLockScreen(appPin) { vm.unlock() }; return }

    // Checks run in order. Onboarding wins over the card check, and "home" is reached only when
    // both flags are set.
    val start = when { !boot.onboarded -> "onboarding"; !boot.cardDone -> "welcome"; else -> "home" }

    // Show card popup whenever a card is received
    LaunchedEffect(pendingCard) { if (pendingCard != null) nav.navigate("card_popup") { launchSingleTop = true } }

    // Every route passed to nav.navigate, including "card_popup", must be registered here.
    NavHost(navController = nav, startDestination = start) {
        composable("onboarding")   { OnboardingScreen(vm, nav) }
        composable("welcome")      { WelcomeScreen(nav) }
        composable("restore")      { RestoreScreen(vm, nav) }
        composable("setup")        { SetupScreen(vm, nav) }
        composable("home")         { HomeScreen(vm, nav) }
        composable("settings")     { SettingsScreen(vm, nav) }
        composable("card_editor")  { CardEditorScreen(vm, nav) }
        composable("home_editor")  { HomeEditorScreen(vm, nav) }
        composable("qr_show")      { QrShowScreen(vm, nav) }
        composable("qr_scan")      { QrScanScreen(vm, nav) }
        composable("nfc_write")    { NfcWriteScreen(vm, nav) }
        composable("nearby")       { NearbyScreen(vm, nav) }
        composable("connections")  { ConnectionsScreen(vm, nav) }
        composable("card_popup")   { CardPopupScreen(vm, nav) }
        composable("privacy")      { PrivacyScreen(nav) }
    }
}
