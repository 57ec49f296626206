/*
 * Robolectric tests for the card-sharing flow: a pending card's popup on home, the QR scanner
 * activity, the shown QR code, payload parsing and the connections list. Each test drives a real
 * MainViewModel and reads results back through its storage, so a received card has to appear on
 * screen and reach storage. Updates that go through setPendingCard or onCardReceived run on the UI
 * thread. Screen checks wait for text, because rendering and storage writes complete
 * asynchronously.
 */
package com.brivono.app

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.data.model.UserCard
import com.brivono.app.ui.screens.ConnectionsScreen
import com.brivono.app.ui.screens.QrShowScreen
import com.brivono.app.ui.screens.visibleFields
import com.brivono.app.viewmodel.MainViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Sample scanned card whose email is hidden, used to check that a hidden value never renders.
 */
private val ada = ReceivedCard(
    deviceId = "qr_1", name = "Ada Lovelace", phone = "+441234", website = "ada.dev", verified = true,
    emailVisible = false, email = "hidden@ada.dev", transferMethod = "QR"
)

/**
 * Blocks until storage yields its current connections list; waitUntil polls it to see when a write
 * has landed.
 */
private fun MainViewModel.stored() = runBlocking { storage.connections.first() }

@RunWith(RobolectricTestRunner::class)
class CardPopupFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun pendingCardPopsUpOpensItsFieldsIsRecordedOnceAndClosingClearsIt() {
        val vm = rule.openHome(UserCard(name = "Me Myself"))

        // With real text measuring (NATIVE), a name long enough to wrap still leaves room for the verified mark.
        rule.runOnUiThread { vm.setPendingCard(ada.copy(name = "Katherine Johnson")) }
        rule.waitForText("Katherine Johnson")
        rule.onNodeWithContentDescription("Verified").assertIsDisplayed()
        rule.onNodeWithText("hidden@ada.dev").assertDoesNotExist()
        // The shadow records started intents in order, so each nextStartedActivity below returns
        // the intent from the tap just before it.
        val app = shadowOf(rule.activity)
        rule.onNodeWithText("+441234").performClick()
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+441234", it.dataString) }
        rule.onNodeWithText("ada.dev").performClick()
        // A website stored without a scheme opens with https prefixed.
        assertEquals("https://ada.dev", app.nextStartedActivity.dataString)

        // Closing only after the card is stored means the final check sees the finished write.
        rule.waitUntil(5_000) { vm.stored().isNotEmpty() }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Katherine Johnson").assertDoesNotExist()
        rule.onNodeWithText("Me Myself").assertExists()
        assertNull(vm.pendingCard.value)
        // Exactly one entry shows the popup recorded the card once, with its transferMethod as the
        // method.
        assertEquals(listOf("Katherine Johnson" to "QR"), vm.stored().map { it.name to it.method })
    }
}

@RunWith(RobolectricTestRunner::class)
class QrActivityTest {
    @get:Rule val rule = createAndroidComposeRule<QrActivity>()

    @Test fun scannerOpensWithoutCameraShowsAScannedCardAndBackCloses() {
        // The prompt shows that the scanner screen comes up without camera access.
        rule.waitForText("Point at a BrivoNo QR code")
        // Fetches the activity-scoped MainViewModel, so setting a card here updates the screen
        // under test.
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // What the scanner's onCardScanned does with a parsed code.
        rule.runOnUiThread { vm.setPendingCard(ada) }
        rule.waitForText("Ada Lovelace")
        rule.waitUntil(5_000) { vm.stored().size == 1 }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Back finishes the activity right away and also clears the pending card.
        assertTrue(rule.activity.isFinishing)
        assertNull(vm.pendingCard.value)
    }
}

@RunWith(RobolectricTestRunner::class)
class QrScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Built on first use, inside a test, after Robolectric has set up the application.
     */
    private val vm by lazy { MainViewModel(ApplicationProvider.getApplicationContext<Application>()) }

    /**
     * NATIVE graphics at a 360x640dp xhdpi screen give a real 720x1280 pixel bitmap to decode.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun shownQrDecodesToThePayloadOfTheSavedCard() {
        val card = UserCard(name = "Ada Lovelace", phone = "+441234", tagline = "Engines | poems", website = "ada.dev")
        runBlocking { vm.storage.saveCard(card) }
        rule.setContent { QrShowScreen(vm) {} }
        rule.waitForText("ada.dev")
        rule.onNodeWithText("Engines | poems").assertExists()
        val bmp = screenshot(rule.activity, "target/screenshots/qr_show.png")
        val (w, h) = bmp.width to bmp.height
        // getPixels fills packed ARGB ints row by row. Pixel 0xFF3060C0 has channels 48, 96 and
        // 192; the minimum, 48, is below 128, so it becomes black.
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        // The modules are coloured: any pixel with a dark channel counts as a dark module.
        val bw = IntArray(w * h) { val c = px[it]; if (minOf(c shr 16 and 255, c shr 8 and 255, c and 255) < 128) 0 else 0xFFFFFF }
        // decode throws if no code is found, which fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, bw))), mapOf(DecodeHintType.TRY_HARDER to true))
        // The shown code must carry the saved card's payload exactly, tagline separator included.
        assertEquals(vm.buildPayload(card), read.text)
    }

    @Test fun parsePayloadRefusesForeignOrShortTextAndKeepsHiddenFieldsHidden() {
        val card = UserCard(name = "Ada", phone = "+1", phoneVisible = false, email = "a@b.c", telegramId = "ada",
            telegramVisible = false, tagline = "A | B", verified = true)
        val full = vm.buildPayload(card)
        // The last argument becomes transferMethod, as the last check confirms.
        val got = vm.parsePayload(full, "qr_1", "QR")
        assertNotNull(got); got!!
        assertEquals(listOf("email" to "a@b.c"), got.visibleFields())
        // Hidden fields arrive as empty strings, not as the sender's values.
        assertEquals("" to "", got.phone to got.telegramId)
        assertFalse(got.phoneVisible || got.telegramVisible)
        assertEquals("A | B", got.tagline); assertTrue(got.verified); assertEquals("QR", got.transferMethod)
        // Eleven fields (no verified flag) still read; ten do not.
        val eleven = full.substringBeforeLast("|")
        // Without the last field, verified reads false even though the card set it.
        assertFalse(vm.parsePayload(eleven, "qr_1", "QR")!!.verified)
        assertNull(vm.parsePayload(eleven.substringBeforeLast("|"), "qr_1", "QR"))
        // Text placed before the payload is enough for the parser to reject it.
        assertNull(vm.parsePayload("https://example.com/" + full, "qr_1", "QR"))
        // Swapping the first SC1 for SC2 makes the parser refuse it, so that marker must match
        // exactly.
        assertNull(vm.parsePayload(full.replaceFirst("SC1", "SC2"), "qr_1", "QR"))
    }

    @Test fun connectionsListShowsEachRecordedCardWithItsMethod() {
        rule.setContent { ConnectionsScreen(vm) {} }
        rule.waitForText("No connections yet")
        rule.runOnUiThread { vm.onCardReceived(ReceivedCard(name = "Grace Hopper", transferMethod = "NFC")) }
        rule.waitForText("Grace Hopper")
        rule.onNodeWithText("NFC").assertExists()
        // The header count follows the number of recorded cards.
        rule.onNodeWithText("CONNECTED · 1").assertExists()
        rule.onNodeWithText("No connections yet").assertDoesNotExist()
    }
}
