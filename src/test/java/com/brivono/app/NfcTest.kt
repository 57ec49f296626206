/*
 * Checks how MainActivity and TagWriteActivity react to NFC. The tests read a tag that carries a
 * card, refuse a tag that does not, follow the adapter's state on the write screen and the
 * Settings row, and handle a failed write. Tags arrive as ACTION_NDEF_DISCOVERED or
 * ACTION_TAG_DISCOVERED intents. The write side is watched through NfcBridge's pendingWritePayload
 * and writeResult, which are shared and so reset after each test. The nfc helper declares the NFC
 * feature and switches the shadow adapter on or off.
 */
package com.brivono.app

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Parcelable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivono.app.data.LocalStorage
import com.brivono.app.data.model.UserCard
import com.brivono.app.nfc.NfcBridge
import com.brivono.app.nfc.NfcTags
import com.brivono.app.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun nfc(enabled: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled)
    }

    @After fun reset() { NfcBridge.disarm(); NfcBridge.writeResult.value = null }

    /**
     * The tag's ID bytes become the stored device id as lowercase hex after nfc_: the bytes 0x0a
     * and 0x1b give nfc_0a1b.
     */
    private fun tagIntent(msg: NdefMessage) = Intent(app, MainActivity::class.java)
        .setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(msg))
        .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x0a, 0x1b))

    /**
     * Reads the stored connections once, blocking until the first value arrives.
     */
    private fun connections() = runBlocking { LocalStorage(app).connections.first() }

    @Test fun tagWithCardOpensPopupAndIsRecorded() {
        val payload = MainViewModel(app).buildPayload(UserCard(name = "Tag Owner", email = "t@o.io"))
        // Launching with the tag intent plays the part of the system handing a discovered tag to
        // MainActivity.
        ActivityScenario.launch<MainActivity>(tagIntent(NfcTags.message(payload))).use {
            rule.skipPermissions()
            rule.waitForText("Tag Owner")
            rule.waitUntil { connections().isNotEmpty() }
            val rec = connections().single()
            assertEquals(listOf("Tag Owner", "NFC", "nfc_0a1b"), listOf(rec.name, rec.method, rec.deviceId))
        }
    }

    @Test fun tagOfAnotherKindIsNotACard() {
        // The text starts like a payload, but as a text record it is not taken as a card: a toast
        // appears and no connection is stored.
        val text = NdefMessage(NdefRecord.createTextRecord("en", "SC1|not|a|card"))
        ActivityScenario.launch<MainActivity>(tagIntent(text)).use {
            rule.skipPermissions()
            assertEquals("No BrivoNo card on this tag", ShadowToast.getTextOfLatestToast())
            assertTrue(connections().isEmpty())
        }
    }

    @Test fun writeScreenFollowsTheAdapter() {
        // The first launch has no NFC hardware, the second has NFC turned off, and the third has
        // it on.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        ActivityScenario.launch(TagWriteActivity::class.java).use { rule.waitForText("No NFC on this phone") }
        ShadowNfcAdapter.setNfcHardwareExists(true)
        nfc(enabled = false)
        ActivityScenario.launch(TagWriteActivity::class.java).use {
            rule.waitForText("NFC is turned off")
            assertNull(NfcBridge.pendingWritePayload)
            // Switched on in Settings: back on the screen, it arms.
            nfc(enabled = true)
            // Going to STARTED and then RESUMED acts out a return from another screen; on resume
            // the write screen checks the adapter again and arms with a payload.
            it.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.waitForText("Hold a blank NFC tag to the back of your phone")
            assertTrue(NfcBridge.pendingWritePayload!!.startsWith("SC1|"))
        }
        nfc(enabled = true)
        ActivityScenario.launch(TagWriteActivity::class.java).use {
            rule.waitForText("Hold a blank NFC tag to the back of your phone")
            assertTrue(NfcBridge.pendingWritePayload!!.startsWith("SC1|"))
        }
        assertNull("leaving the screen disarms", NfcBridge.pendingWritePayload)
    }

    @Test fun settingsRowFollowsTheSwitchOnReturn() {
        nfc(enabled = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.skipPermissions()
            it.onActivity { a -> ViewModelProvider(a)[MainViewModel::class.java].run { setOnboarded(); saveCard(UserCard(name = "Me")); setCardDone() } }
            rule.waitForText("Me")
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.waitForText("Tap to enable")
            // Switched on in the system's NFC settings: back in the app, the row says so.
            nfc(enabled = true)
            // The same return makes the Settings row read the adapter's state again.
            it.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.waitForText("Enabled")
        }
    }

    @Test fun failedWriteIsPublishedAndShown() {
        nfc(enabled = true)
        // buildActivity with setup drives the activity to resumed without ActivityScenario, so
        // newIntent can deliver the tag.
        val activity = Robolectric.buildActivity(TagWriteActivity::class.java).setup()
        rule.waitForText("Hold a blank NFC tag to the back of your phone")
        // A tag that is found but can't be talked to: the write fails.
        activity.newIntent(
            Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
        )
        // A failed write publishes a result starting with error:, clears the pending payload and
        // shows Write failed.
        assertTrue(NfcBridge.writeResult.value!!.startsWith("error:"))
        assertNull(NfcBridge.pendingWritePayload)
        rule.waitForText("Write failed")
        activity.close() // destroyed, so later tests start with no activity left resumed
    }
}
