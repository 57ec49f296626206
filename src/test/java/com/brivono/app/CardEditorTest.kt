/*
 * Edits the card and the home background through Settings and checks where the result lands: on
 * the home screen, in the view model's state, in the shared payload, and after a restart. Each
 * test reaches home through the openHome helper, which returns the MainViewModel, and then opens
 * Settings. The helpers scroll to a node before clicking it, because rows in the editor and in
 * Settings may be off screen.
 */
package com.brivono.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.brivono.app.data.model.UserCard
import com.brivono.app.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()

    /**
     * Swatches and toggles carry no text, so they are found by content description, such as "Theme
     * #00E676".
     */
    private fun tapDesc(desc: String) = rule.onNodeWithContentDescription(desc).performScrollTo().performClick()

    /**
     * Back goes through the activity's back dispatcher, the same route a system back press takes.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun openSettings(card: UserCard): MainViewModel =
        rule.openHome(card).also { rule.onNodeWithContentDescription("Settings").performClick() }

    @Test fun editedCardShowsOnHomeAndHiddenPhoneLeavesPayload() {
        val vm = openSettings(UserCard(name = "Ada Lovelace", phone = "5550101", email = "ada@example.com"))
        tap("Edit My Card")
        rule.waitForText("Choose Photo")

        // A blank name is refused and nothing is saved.
        rule.onNodeWithText("Name").performTextReplacement("   ")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Your card needs a name")
        // A name made only of spaces counts as blank: the error shows and the stored card keeps
        // its old name.
        assertEquals("Ada Lovelace", vm.userCard.value.name)

        rule.onNodeWithText("Name").performTextReplacement("Grace Hopper")
        // This hides the phone, picks a theme color and picks the card and entry styles; the
        // labels Lava Flow and Bounce In are stored as the ids fire and bounce, as asserted below.
        tapDesc("Show Phone")
        tapDesc("Theme #00E676")
        tap("Lava Flow", substring = true)
        tap("Bounce In")
        rule.onNodeWithText("Save").performClick()
        // Privacy Policy appearing means Save returned to Settings.
        rule.waitForText("Privacy Policy")
        back()
        rule.waitForText("Grace Hopper")

        val texts = rule.screenTexts()
        // The hidden phone is missing from home while the email is still shown.
        assert("ada@example.com" in texts && "5550101" !in texts) { texts }
        val saved = vm.userCard.value
        assertEquals(listOf("fire", "bounce", "#00E676", false), listOf(saved.cardStyleId, saved.entryStyle, saved.themeColorHex, saved.phoneVisible))
        // The payload splits on "|", and fields 1 to 3 hold the name, phone and email
        // percent-encoded: a space becomes %20, "@" becomes %40, and the hidden phone is sent
        // empty.
        val fields = vm.buildPayload(saved).split("|")
        assertEquals(listOf("Grace%20Hopper", "", "ada%40example.com"), fields.subList(1, 4))
    }

    @Test fun homeGradientSurvivesRestart() {
        openSettings(UserCard(name = "Ada Lovelace"))
        tap("Home Screen")
        rule.waitForText("GRADIENT TOP")
        tapDesc("Start #FF512F")
        tapDesc("End #8338EC")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Privacy Policy")

        // A new activity after the old one is gone, so a new view model reads what was stored.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.skipPermissions()
            rule.waitForText("Ada Lovelace")
            var vm: MainViewModel? = null
            scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            // Stored settings load asynchronously, so the test waits for the start color before
            // reading all three; picking gradient colors also sets wallpaperType to gradient.
            rule.waitUntil(5_000) { vm!!.homeSettings.value.gradientStartHex == "#FF512F" }
            val home = vm!!.homeSettings.value
            assertEquals(listOf("#FF512F", "#8338EC", "gradient"), listOf(home.gradientStartHex, home.gradientEndHex, home.wallpaperType))
        }
    }
}
