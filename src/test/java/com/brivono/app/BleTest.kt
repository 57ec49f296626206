/*
 * Exercises the Bluetooth LE side of the app under Robolectric. It covers starting and stopping
 * BleService, the GATT server that serves the card payload, scan results that fill the Nearby
 * screen, the GATT read behind Connect, and the notification actions that accept a card or count
 * cancels toward a block. No radio traffic happens: tests push scan results, read requests and
 * connection events into the callbacks the app registered on the shadows, then read back what it
 * sent. Each test begins with the Bluetooth permissions granted and the adapter on, and ends by
 * stopping the BleManager singleton.
 */
package com.brivono.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivono.app.ble.BleManager
import com.brivono.app.data.BanManager
import com.brivono.app.data.LocalStorage
import com.brivono.app.data.model.UserCard
import com.brivono.app.receivers.NotificationActionReceiver
import com.brivono.app.receivers.NotificationHelper
import com.brivono.app.services.BleService
import com.brivono.app.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Storage and ban classes are built here on the same application context as the app, so they
     * read what the app wrote.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each use asks BluetoothManager again; the !! fails the test at once if
     * the system service is missing.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * One address is used for scan results, GATT connections, notification extras and bans, so
     * every step of a test refers to the same device.
     */
    private val peer = "AA:BB:CC:DD:EE:01"

    /**
     * bluetoothOffIsSaid relies on this running first and then switches the adapter off again.
     */
    @Before fun bluetoothOn() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
    }

    /**
     * BleManager is a singleton object, so it is stopped after every test instead of being rebuilt
     * with the next one.
     */
    @After fun stop() = BleManager.stop(app)

    /**
     * Uses the real buildPayload on a throwaway view model, so expectations match exactly what the
     * app would send.
     */
    private fun cardPayload(name: String) = MainViewModel(app).buildPayload(UserCard(name = name, phone = "555"))

    @Test fun serviceAdvertisesScansServesAndStops() {
        val payload = cardPayload("Ann")
        // buildService plus startCommand runs onStartCommand directly, because Robolectric only
        // records startService calls.
        val service = Robolectric.buildService(
            BleService::class.java,
            Intent(app, BleService::class.java).setAction(BleService.ACTION_START)
                // 18 characters, but 35 bytes in UTF-8: still advertised, cut to fit the 31-byte scan response.
                .putExtra(BleService.EXTRA_PAYLOAD, payload).putExtra(BleService.EXTRA_NAME, "Анна Александровна")
        ).create().startCommand(0, 1)
        // One start with a payload and a name turns running on, issues exactly one advertising
        // request and registers exactly one scan.
        assertTrue(BleManager.running.value)
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(1, scanner.activeScans.size)

        // A peer reads the card characteristic from our GATT server, from the start and from an offset.
        val server = BleManager::class.java.getDeclaredField("gattServer").apply { isAccessible = true }
            .get(BleManager) as BluetoothGattServer
        // The server comes from BleManager's private gattServer field by reflection, which throws
        // if that field is renamed or no longer holds a BluetoothGattServer.
        val ch = server.getService(BleManager.SERVICE_UUID).getCharacteristic(BleManager.CHAR_UUID)
        val device = adapter.getRemoteDevice(peer)
        // Request ids 1 and 2 carry offsets 0 and 4; the shadow keeps each sendResponse value, in
        // order, in responses.
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(device, 1, 0, ch)
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(device, 2, 4, ch)
        // toByteArray encodes as UTF-8, so the expected bytes assume the server encodes the
        // payload the same way.
        val bytes = payload.toByteArray()
        assertArrayEquals(bytes, shadowOf(server).responses[0])
        // A read at an offset answers with the tail of the payload: a 30-byte payload read at
        // offset 4 returns its last 26 bytes.
        assertArrayEquals(bytes.copyOfRange(4, bytes.size), shadowOf(server).responses[1])

        // ACTION_STOP on the same service instance must undo all three effects: running off, no
        // active scan, and the GATT server closed.
        service.withIntent(Intent(app, BleService::class.java).setAction(BleService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(BleManager.running.value)
        assertTrue(scanner.activeScans.isEmpty())
        assertTrue(shadowOf(server).isClosed)
    }

    /**
     * Calls onReceive on a fresh receiver; the extras use literal keys, so renaming them on the
     * sending side must be copied here.
     */
    private fun tap(action: String, payload: String = "") = NotificationActionReceiver().onReceive(
        app, Intent(action).putExtra("device_id", peer).putExtra("sender_name", "Bob").putExtra("card_payload", payload)
    )

    @Test fun allowOpensThePopupAndRecordsTheCard() {
        tap(NotificationHelper.ACTION_ALLOW, cardPayload("Bob"))
        // Allow starts an activity rather than showing the card itself; Robolectric only records
        // it, so the recorded intent is launched as MainActivity.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NotificationHelper.ACTION_SHOW_CARD, started.action)
        ActivityScenario.launch<MainActivity>(started).use {
            rule.skipPermissions()
            rule.waitForText("Bob")
            // The connection is written asynchronously, so the stored list is polled before its
            // single entry is read.
            rule.waitUntil { runBlocking { LocalStorage(app).connections.first() }.isNotEmpty() }
            val rec = runBlocking { LocalStorage(app).connections.first() }.single()
            assertEquals(listOf("Bob", "BLE", peer), listOf(rec.name, rec.method, rec.deviceId))
        }
    }

    /** Home with a saved card, permissions granted, then the Nearby action; the service it starts is run. */
    private fun openNearby(): ActivityScenario<MainActivity> {
        // Camera and notification permissions are added here; the Bluetooth ones come from
        // bluetoothOn.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val sc = ActivityScenario.launch(MainActivity::class.java)
        sc.onActivity {
            // The onboarded flag, a saved card and the card-done flag together make home the start
            // destination.
            val vm = ViewModelProvider(it)[MainViewModel::class.java]
            vm.setOnboarded(); vm.saveCard(UserCard(name = "Me")); vm.setCardDone()
        }
        rule.waitForText("Me")
        rule.onNodeWithText("Nearby").performClick()
        rule.waitForText("Nearby")
        // The Nearby action's startService is only recorded, so the service is built and started
        // here; the safe call skips this when no service was started.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(BleService::class.java, it).create().startCommand(0, 1) }
        return sc
    }

    private fun advertise(name: String) {
        // flags, the BrivoNo service UUID, and MAGIC + name as manufacturer data (company 21440)
        val mf = byteArrayOf(0xC0.toByte(), 0x53, 'S'.code.toByte(), 'C'.code.toByte()) + name.toByteArray()
        // The manufacturer length byte is mf.size + 1 because it also counts the type byte: the 4
        // prefix bytes plus the 8 bytes of "Peer Pat" give 12, so the length is 13.
        val record = ScanRecord.parseFromBytes(
            byteArrayOf(2, 1, 6, 3, 3, 0x10, 0xFE.toByte(), (mf.size + 1).toByte(), 0xFF.toByte()) + mf
        )
        // An RSSI of -50 is what the list shows as "Very close • strong signal" below.
        val result = ScanResult(adapter.getRemoteDevice(peer), record, -50, 0L)
        // Every registered scan callback gets the result, so the test does not depend on which
        // callback the app registered.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /**
     * Only titles ending in "wants to connect" are counted, so any other notification the app
     * posts is ignored.
     */
    private fun requests() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }.filter { it.endsWith("wants to connect") }

    @Test fun peerIsListedAndConnectPostsItsRequest() {
        openNearby().use {
            advertise("Peer Pat")
            rule.waitForText("Peer Pat")
            rule.waitForText("Very close • strong signal")
            // The peer's GATT answers the read of the card characteristic with its payload.
            shadowOf(adapter.getRemoteDevice(peer)).setGattConnectionInterceptor { gatt ->
                val service = BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                val ch = BluetoothGattCharacteristic(
                    BleManager.CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
                )
                ch.value = cardPayload("Peer Pat").toByteArray()
                service.addCharacteristic(ch)
                shadowOf(gatt).addDiscoverableService(service)
                shadowOf(gatt).notifyConnection(peer)
            }
            rule.onNodeWithText("Connect").performClick()
            shadowOf(Looper.getMainLooper()).idle() // the read's result is posted to the main looper
            assertEquals(listOf("Peer Pat wants to connect"), requests())

            // A blocked device posts no request.
            NotificationHelper.cancel(app)
            // Three cancels reach the block threshold checked in thirdCancelBlocksTheDevice, while
            // the interceptor above still answers the read.
            repeat(3) { BanManager(app).cancel(peer) }
            rule.onNodeWithText("Connect").performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(requests().isEmpty())

            // A read that fails says so, and the button comes back.
            shadowOf(adapter.getRemoteDevice(peer)).setGattConnectionInterceptor {
                // The connection ends with a disconnect carrying a non-zero status before any
                // service is found.
                shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
            rule.onNodeWithText("Connect").performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Couldn't read Peer Pat's card", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("Connect").assertExists()

            // A peer that never answers: after 12 s the attempt gives up and closes its connection.
            var silent: BluetoothGatt? = null
            // This interceptor keeps the GATT but never reports a connection, which leaves the app
            // waiting.
            shadowOf(adapter.getRemoteDevice(peer)).setGattConnectionInterceptor { silent = it }
            // Toasts are reset so the check below can pass only on the timeout's toast, not the
            // earlier failure's.
            ShadowToast.reset()
            rule.onNodeWithText("Connect").performClick()
            // Advancing the main looper's clock is what makes the timeout run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
            assertTrue(shadowOf(silent!!).isClosed)
            assertEquals("Couldn't read Peer Pat's card", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun bluetoothOffIsSaid() {
        // Overrides the adapter state set in bluetoothOn before Nearby opens.
        shadowOf(adapter).setEnabled(false)
        openNearby().use { rule.waitForText("Bluetooth is off") }
    }

    @Test fun thirdCancelBlocksTheDevice() {
        val bans = BanManager(app)
        tap(NotificationHelper.ACTION_CANCEL)
        tap(NotificationHelper.ACTION_CANCEL)
        // Two cancels from the same device leave it allowed; the third blocks it and announces
        // this with a toast.
        assertFalse(bans.isBanned(peer))
        tap(NotificationHelper.ACTION_CANCEL)
        assertTrue(bans.isBanned(peer))
        assertEquals("Device blocked for 24 hours", ShadowToast.getTextOfLatestToast())
    }
}
