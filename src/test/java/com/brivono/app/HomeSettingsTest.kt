/*
 * Covers the home screen and Settings for a saved card: which fields home shows, the PIN lock on
 * returning to the app, export and restore of the account, and clearing connections. The shared
 * card has its phone and website marked hidden. openHome returns the MainViewModel whose state the
 * tests check. Leaving the app is acted out by moving the activity to CREATED and back to RESUMED.
 */
package com.brivono.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.data.model.UserCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val card = UserCard(
        name = "Ada Lovelace", phone = "+44 20 7946", email = "ada@example.com", website = "ada.dev",
        tagline = "Analyst", phoneVisible = false, websiteVisible = false
    )

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Waits for the Privacy Policy row so later taps happen on the settings screen.
     */
    private fun settings() { rule.onNodeWithContentDescription("Settings").performClick(); rule.waitForText("Privacy Policy") }

    @Test fun homeShowsVisibleFieldsOnly() {
        rule.openHome(card)
        val texts = rule.screenTexts()
        assert("Analyst" in texts && "ada@example.com" in texts) { texts }
        // The hidden phone and website are absent, while the visible fields show.
        assertFalse(texts.toString(), "+44 20 7946" in texts || "ada.dev" in texts)
    }

    @Test fun pinAskedAfterLeavingWrongPinStaysLocked() {
        val vm = rule.openHome(card)
        settings()
        tap("Set PIN")
        // The PIN is typed as 12a34, yet 1234 unlocks it later, so the letter is not part of the
        // stored PIN.
        rule.onNode(hasSetTextAction()).performTextInput("12a34")
        rule.onNodeWithText("Save").performClick()
        // Setting the PIN leaves this session open.
        rule.waitForText("Change PIN")

        // Stopping and resuming the activity acts out leaving and returning; waitForIdle gives the
        // lock screen time to appear.
        fun leaveAndReturn() {
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
        }
        leaveAndReturn()
        rule.waitForText("Enter PIN")
        "9999".forEach { rule.onNodeWithText(it.toString()).performClick() }
        // Advances the compose clock past the shake, so the entry is cleared before the next
        // digits are typed.
        rule.mainClock.advanceTimeBy(600) // past the wrong-PIN shake, which then clears the entry
        assert("Enter PIN" in rule.screenTexts() && "Change PIN" !in rule.screenTexts())
        "1234".forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.waitForText("Change PIN")

        // Picking a photo in the editor is not leaving: no PIN on return, and the draft keeps the photo.
        tap("Edit My Card")
        rule.onNodeWithText("Tagline").performScrollTo().performTextReplacement("Poet of science")
        tap("Choose Photo")
        // The picker launch is only recorded. The activity is stopped while the picker would be
        // open, then receives a content URI result and resumes, as a real pick would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/photo/7")))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The editor is shown again instead of the lock screen, and Remove appearing means the
        // draft now holds the photo.
        rule.waitForText("Remove")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Change PIN")
        back()
        rule.waitForText("Poet of science")
        // Both the typed tagline and the photo URI were saved.
        assertEquals("content://media/photo/7", vm.userCard.value.profileImageUri)
        settings()

        // Removing the PIN means no lock on the next return.
        tap("Remove PIN")
        // After the PIN is removed, a later leaveAndReturn still shows Set PIN instead of the lock
        // screen.
        rule.waitForText("Set PIN")
        leaveAndReturn()
        rule.waitForText("Set PIN")
    }

    @Test fun exportThenRestoreBringsCardBack() {
        // verified and telegramId are set so that restore must also bring back fields beyond the
        // visible ones.
        val vm = rule.openHome(card.copy(verified = true, telegramId = "ada_l"))
        val saved = vm.userCard.value
        settings()
        tap("Export Account")
        // Export puts the account text on the clipboard as the first item of the primary clip.
        val text = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        back()

        vm.saveCard(UserCard(name = "Someone Else"))
        rule.waitForText("Someone Else")
        // importAccount returns false for bad text and true for the export, after which the
        // restored card equals the one saved before export, field for field.
        assertFalse(vm.importAccount("not an account"))
        assert(vm.importAccount(text))
        rule.waitForText("Ada Lovelace")
        assertEquals(saved, vm.userCard.value)
    }

    @Test fun clearConnectionsEmptiesTheList() {
        val vm = rule.openHome(card)
        // onCardReceived adds a connection directly, without any transfer.
        vm.onCardReceived(ReceivedCard(deviceId = "d1", name = "Grace Hopper"))
        settings()
        tap("Connections")
        rule.waitForText("Grace Hopper")
        back()
        tap("Clear Connections")
        // Clear Connections asks for confirmation, and Clear empties the list.
        rule.onNodeWithText("Clear").performClick()
        tap("Connections")
        rule.waitForText("No connections yet")
    }
}
