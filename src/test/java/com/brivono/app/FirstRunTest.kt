/*
 * Walks the first run from the permissions screen through the intro pages and the welcome choice
 * into either card setup or account restore, ending on home. Each step waits for a screen's text
 * before acting. Stored state is checked by polling the activity's MainViewModel, whose boot flags
 * decide the start destination. One test writes results straight into the shared state of
 * TruecallerBridge, which is why that bridge is cleared after every test.
 */
package com.brivono.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.brivono.app.data.model.UserCard
import com.brivono.app.truecaller.TruecallerBridge
import com.brivono.app.truecaller.TruecallerBridge.TcState
import com.brivono.app.viewmodel.MainViewModel
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun resetTruecaller() = TruecallerBridge.clear()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Checks the texts on screen at this moment, without waiting.
     */
    private fun gone(text: String) = assertFalse(text in rule.screenTexts())
    /**
     * ViewModelProvider on the rule's activity returns the same MainViewModel that the screens
     * use.
     */
    private fun vm() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** Permissions skipped, the three intro pages paged through, a choice made on welcome. */
    private fun openFromWelcome(choice: String) {
        rule.skipPermissions()
        rule.waitForText("Share by QR")
        tap("Next"); rule.waitForText("Tap with NFC")
        tap("Next"); rule.waitForText("Meet people nearby")
        tap("Get Started")
        rule.waitForText("Welcome to BrivoNo")
        // AppNav's start destination follows the stored flags, and its NavHost resets to the new
        // start when they land, so the choice waits for the onboarded flag to be written.
        rule.waitUntil(5_000) { vm().boot.value.onboarded }
        // Lets navigation settle on the new start destination before the choice is clicked.
        rule.waitForIdle()
        tap(choice)
    }

    @Test fun onboardingToSetupToHomeAndRestartStaysHome() {
        openFromWelcome("Create a new card")
        rule.waitForText("Your Card")
        // With only spaces typed as the name, the error appears and setup stays open.
        rule.onNodeWithText("Name").performTextInput("   ")
        click("Create My Card")
        rule.waitForText("Please enter your name")
        rule.onNodeWithText("Your Card").assertExists()

        rule.onNodeWithText("Name").performTextReplacement("Ada Lovelace")
        rule.onNodeWithText("Email").performTextInput("ada@example.org")
        click("Create My Card")
        rule.waitForText("Ada Lovelace")
        // Home appearing is not enough: the test also waits until cardDone and the email are
        // stored, because the restart below depends on them.
        rule.waitUntil(5_000) { vm().boot.value.cardDone && vm().userCard.value.email == "ada@example.org" }
        gone("Your Card"); gone("Welcome to BrivoNo")

        // Closing the scenario ends the activity, so the relaunch starts from the stored flags
        // alone.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.skipPermissions()
            rule.waitForText("Ada Lovelace")
            gone("Share by QR"); gone("Welcome to BrivoNo")
        }
    }

    @Test fun restoreRefusesBadTextAndLandsHomeWithGoodText() {
        openFromWelcome("Restore an account")
        rule.waitForText("Restore Account")
        val field = rule.onNodeWithText("Account text")
        // Two kinds of bad text get the same message: text that is not JSON, and valid card JSON
        // whose name is a single space.
        for (bad in listOf("not an export", Gson().toJson(UserCard(name = " ")))) {
            field.performTextReplacement(bad)
            click("Restore")
            rule.waitForText("That text isn't a BrivoNo account export")
            rule.onNodeWithText("Restore Account").assertExists()
        }
        field.performTextReplacement(Gson().toJson(UserCard(name = "Grace Hopper", phone = "+15550123")))
        click("Restore")
        // A good export lands on home showing the name, and the phone is then checked in the
        // stored card.
        rule.waitForText("Grace Hopper")
        gone("Restore Account")
        rule.waitUntil(5_000) { vm().userCard.value.phone == "+15550123" }
    }

    @Test fun truecallerStandInIsHiddenFailsAndResultsFillTheCard() {
        openFromWelcome("Create a new card")
        rule.waitForText("Your Card")
        // The button is hidden on this device, so the bridge is started directly below.
        rule.onNodeWithText("Continue with Truecaller").assertDoesNotExist()

        var started: TcState? = null
        // start runs on the UI thread and the state is read right after it, so start must already
        // have set Failed when it returns.
        rule.runOnUiThread { TruecallerBridge.start(rule.activity); started = TruecallerBridge.state.value }
        assertEquals(TcState.Failed("Truecaller not available on this device"), started)
        rule.waitForText("Truecaller not available on this device")
        // After the failure is shown, the state goes back to Idle.
        rule.waitUntil { TruecallerBridge.state.value == TcState.Idle }

        // Success fills a blank name, but never overwrites one the user typed.
        TruecallerBridge.state.value = TcState.Success("+15550100", "Tc Name")
        rule.waitForText("Number verified with Truecaller")
        // The name field was blank, so both the name and the number are filled in.
        rule.waitForText("Tc Name"); rule.waitForText("+15550100")
        rule.onNodeWithText("Name").performTextReplacement("Mine")
        TruecallerBridge.state.value = TcState.Success("+15550199", "Other")
        // The second result replaces the number but leaves the typed name "Mine" untouched.
        rule.waitForText("+15550199")
        rule.waitUntil { TruecallerBridge.state.value == TcState.Idle }
        rule.onNodeWithText("Other").assertDoesNotExist()

        click("Create My Card")
        rule.waitForText("Mine")
        // The saved card is marked verified and holds the number from the later result together
        // with the typed name.
        rule.waitUntil(5_000) { vm().userCard.value.let { it.verified && it.phone == "+15550199" } }
        assertTrue(vm().userCard.value.name == "Mine")
    }
}
