/*
 * Hosts the app's one activity and its Compose navigation graph. MainActivity wraps the UI in the
 * theme and the permission gate. It turns a card notification intent or an NFC tag intent into a
 * pending card on MainViewModel. It listens for tags only while resumed, and locks the app on
 * stop. AppNav reads the boot, PIN, unlock and pending-card state in order: a spinner until boot
 * is ready, then the lock screen while a PIN is set and not yet entered, then the NavHost. A
 * non-null pending card pushes the card popup route.
 */
package com.brivono.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brivono.app.nfc.NfcTags
import com.brivono.app.receivers.CardStash
import com.brivono.app.receivers.NotificationHelper
import com.brivono.app.truecaller.TruecallerBridge
import com.brivono.app.ui.screens.AppLockScreen
import com.brivono.app.ui.screens.PermissionGate
import com.brivono.app.ui.theme.BrivoNoTheme
import com.brivono.app.ui.theme.SC
import com.brivono.app.viewmodel.MainViewModel

class MainActivity : FragmentActivity() {
    private val vm: MainViewModel by viewModels()
    /**
     * Set by startActivityForResult and cleared in onActivityResult, so onStop can tell a picker
     * round trip from leaving the app.
     */
    private var awaitingResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TruecallerBridge.init(this)
        setContent { BrivoNoTheme { PermissionGate { AppNav(vm) } } }
        // Handles the intent that launched the activity; intents sent to the already running
        // activity go through onNewIntent instead.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with stopListening in onPause, so tags are only read while the activity is in the
        // foreground.
        NfcTags.listen(this)
    }

    override fun onPause() {
        NfcTags.stopListening(this)
        super.onPause()
    }

    // Leaving the app locks it again, so a set PIN is asked for on return; an activity started for a result
    // (the image picker) does not, so the picked image and the unsaved draft stay.
    override fun onStop() {
        super.onStop()
        // A rotation sets isChangingConfigurations, so it does not lock the app.
        if (!isChangingConfigurations && !awaitingResult) vm.lock()
    }

    // ActivityResultRegistry starts its activities here; a plain startActivity comes with requestCode -1.
    @Deprecated("Overridden to note a result is awaited")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // The check is >= 0, so request code 0 still counts as awaiting a result.
        if (requestCode >= 0) awaitingResult = true
        super.startActivityForResult(intent, requestCode, options)
    }

    @Deprecated("Forwarded for the Truecaller SDK, which still reports through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared before the result is handled, so the next onStop locks again.
        awaitingResult = false
        super.onActivityResult(requestCode, resultCode, data)
        TruecallerBridge.onActivityResult(this, requestCode, resultCode, data)
    }

    // A card allowed from the connection request, or a tag held to the phone, opens the card popup.
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == NotificationHelper.ACTION_SHOW_CARD) {
            // If the stash returns null, the notification intent does nothing.
            val e = CardStash.take() ?: return
            // The BLE device id becomes the card's source id; nothing is set when parsePayload
            // returns null.
            vm.parsePayload(e.payload, e.deviceId, "BLE")?.let(vm::setPendingCard)
        } else {
            // Every other intent, including a null one, is offered to NfcTags. The callback
            // reports true only when the tag text parsed, and then also sets it pending; tag id
            // "ab" gives source id "nfc_ab".
            NfcTags.onTagIntent(this, intent) { text, tagId ->
                vm.parsePayload(text, "nfc_$tagId", "NFC")?.also(vm::setPendingCard) != null
            }
        }
    }
}

@Composable
fun AppNav(vm: MainViewModel) {
    val nav = rememberNavController()
    val boot by vm.boot.collectAsStateWithLifecycle()
    val pendingCard by vm.pendingCard.collectAsStateWithLifecycle()
    val appPin by vm.appPin.collectAsStateWithLifecycle()
    val unlocked by vm.unlocked.collectAsStateWithLifecycle()

    if (!boot.ready) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = SC.primary) }
        return
    }
    // An empty PIN means no lock; otherwise nothing below is composed until the lock screen's
    // callback calls vm.unlock().
    if (appPin.isNotEmpty() && !unlocked) { AppLockScreen(appPin) { vm.unlock() }; return }

    // Checked in order: a user who is not onboarded starts at ONBOARDING even if the card is done;
    // an onboarded user without a card starts at WELCOME.
    val start = when { !boot.onboarded -> Routes.ONBOARDING; !boot.cardDone -> Routes.WELCOME; else -> Routes.HOME }

    // Show card popup whenever a card is received
    LaunchedEffect(pendingCard) { if (pendingCard != null) nav.navigate(Routes.CARD_POPUP) { launchSingleTop = true } }

    // Each destination object is built from vm and nav. Some are invoked with the composable scope
    // and back stack entry, others run Content inside with().
    NavHost(navController = nav, startDestination = start) {
        composable(Routes.ONBOARDING)   { with(AppNavOnboardingDestination(vm, nav)) { Content(it) } }
        composable(Routes.WELCOME)      { WelcomeChoiceDestination(nav)(this, it) }
        composable(Routes.RESTORE)      { RestoreDestination(vm, nav)(this, it) }
        composable(Routes.SETUP)        { CardSetupDestination(vm, nav)(this, it) }
        composable(Routes.HOME)         { HomeDestination(vm, nav)(this, it) }
        composable(Routes.SETTINGS)     { with(SettingsDestination(vm, nav)) { Content(it) } }
        composable(Routes.CARD_EDITOR)  { with(CardEditorDestination(vm, nav)) { Content(it) } }
        composable(Routes.HOME_EDITOR)  { with(HomeEditorDestination(vm, nav)) { Content(it) } }
        composable(Routes.QR_SHOW)      { with(QrShowDestination(vm, nav)) { Content(it) } }
        composable(Routes.QR_SCAN)      { with(AppNavQrScanDestination(vm, nav)) { Content(it) } }
        composable(Routes.NFC_WRITE)    { with(AppNavNfcWriteDestination(vm, nav)) { Content(it) } }
        composable(Routes.NEARBY)       { with(AppNavNearbyDestination(vm, nav)) { Content(it) } }
        composable(Routes.CONNECTIONS)  { with(AppNavConnectionsDestination(vm, nav)) { Content(it) } }
        // Target of the pending-card effect; launchSingleTop keeps a second popup off the stack if
        // one is already on top.
        composable(Routes.CARD_POPUP)   { with(AppNavCardPopupDestination(vm, nav)) { Content(it) } }
        composable(Routes.PRIVACY)      { with(AppNavPrivacyPolicyDestination(nav)) { Content(it) } }
    }
}
