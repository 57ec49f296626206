/*
 * Runs Bluetooth LE discovery and a one-shot text exchange between devices. start opens a GATT
 * server holding one readable characteristic with the UTF-8 payload, then advertises the service
 * UUID with a name-carrying scan response and scans for peers that advertise the same UUID. Scan
 * results feed devices, a list pruned by age and sorted by signal strength; stop tears down all
 * three roles and empties it. connectAndRead connects to one peer, discovers its services, reads
 * the characteristic and posts the text or null on the main thread, guarded by a run-once finish
 * and a 12-second timeout.
 */
package com.brivono.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

/**
 * BLE discovery and exchange: each device advertises the BrivoNo service with its name
 * in the scan response, scans for peers advertising the same service, and hosts a GATT
 * characteristic from which peers can read the payload.
 */
object BleManager {
    private const val TAG = "SC_BLE"
    // Fixed BrivoNo service and characteristic UUIDs.
    val SERVICE_UUID: UUID = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb")
    val CHAR_UUID: UUID = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb")
    /**
     * Two-byte prefix written before the name in the manufacturer data; the scan callback skips
     * this many bytes when it decodes a peer's name.
     */
    private val MAGIC = byteArrayOf('S'.code.toByte(), 'C'.code.toByte())
    // Company ID used for the manufacturer-specific data carrying the name.
    private const val MANUFACTURER_ID = 21440

    /**
     * One peer from a scan; seen is the wall-clock millisecond time of its latest result and
     * drives pruning.
     */
    data class Nearby(val address: String, val name: String, val rssi: Int, val seen: Long)
    /**
     * On each scan result, entries last seen this long ago or longer are dropped, so pruning
     * happens only when some scan result arrives.
     */
    private const val STALE_MS = 12_000L

    /**
     * Observed peer list, replaced as a whole on each scan result, strongest RSSI first; stop
     * empties it.
     */
    val devices = MutableStateFlow<List<Nearby>>(emptyList())
    /**
     * Set true at the end of start and false by stop; start returns early without touching it when
     * Bluetooth is unavailable or off.
     */
    val running = MutableStateFlow(false)

    private var adapter: BluetoothAdapter? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Set by start before the server opens; read requests slice it by offset.
     */
    private var payloadBytes: ByteArray = byteArrayOf()
    /**
     * Main-looper handler that delivers connectAndRead results and runs its timeout.
     */
    private val main = Handler(Looper.getMainLooper())

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "adv failed $errorCode")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address ?: return
            // Peers put MAGIC + their name into the manufacturer-specific data of the scan
            // response (see startAdvertising); fall back to the advertised device name.
            val mf = result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID)
            // There must be more than the prefix so at least one name byte remains; e.g. 2 prefix
            // bytes plus 5 name bytes decode to a 5-byte name, while 2 bytes alone fall back to
            // the advertised name.
            val name = if (mf != null && mf.size > MAGIC.size) {
                String(mf.copyOfRange(MAGIC.size, mf.size), Charsets.UTF_8).trim()
            } else {
                result.scanRecord?.deviceName ?: "BrivoNo User"
            }
            val now = System.currentTimeMillis()
            // Drops stale entries and any earlier entry for this address, so each address appears
            // once with fresh values; e.g. entries seen 5 s and 15 s ago keep only the 5 s one.
            val current = devices.value.filter { now - it.seen < STALE_MS && it.address != address }
            // A name that is blank after trimming becomes the default label.
            devices.value = (current + Nearby(address, name.ifBlank { "BrivoNo User" }, result.rssi, now))
                .sortedByDescending { it.rssi }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "scan failed $errorCode")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (characteristic.uuid == CHAR_UUID) {
                // Supports long reads by offset: a 40-byte payload read at offset 22 returns the
                // last 18 bytes, and an offset at or past the end returns an empty array, which
                // ends the read.
                val value = if (offset >= payloadBytes.size) ByteArray(0)
                else payloadBytes.copyOfRange(offset, payloadBytes.size)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            } else {
                // A read of any other characteristic gets a failure status and no value.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
            }
        }
    }

    fun isBluetoothOn(ctx: Context): Boolean {
        // Prefers the adapter cached by start and otherwise asks the system service; with no
        // adapter the result is false.
        val a = adapter ?: (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return a != null && a.isEnabled
    }

    /** Start advertising + scanning, and host the GATT profile. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context, payload: String, myName: String) {
        // A missing manager, a missing adapter or Bluetooth turned off all return here with
        // nothing started.
        val btManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        adapter = btManager.adapter
        val a = adapter ?: return
        if (!a.isEnabled) { Log.w(TAG, "BT off"); return }

        payloadBytes = payload.toByteArray(Charsets.UTF_8)

        // gattServer is assigned only if every step succeeds; if one throws, it is logged and
        // advertising and scanning still start.
        runCatching {
            val server = btManager.openGattServer(ctx, serverCallback)
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val char = BluetoothGattCharacteristic(
                CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
            service.addCharacteristic(char)
            server.addService(service)
            gattServer = server
        }.onFailure { Log.e(TAG, "gatt server: ${it.message}") }

        startAdvertising(a, myName)
        startScanning(a)
        // Set whether or not the server, advertising and scanning succeeded, because their
        // failures are only logged.
        running.value = true
    }

    @SuppressLint("MissingPermission")
    fun stop(ctx: Context) {
        // Each teardown is wrapped on its own so that one throwing does not skip the others.
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        runCatching { scanner?.stopScan(scanCallback) }
        runCatching { gattServer?.close() }
        // With the fields null, the safe calls above do nothing if stop runs again.
        advertiser = null; scanner = null; gattServer = null
        devices.value = emptyList()
        running.value = false
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(a: BluetoothAdapter, myName: String) {
        // If the adapter offers no advertiser, the method returns without advertising.
        val adv = a.bluetoothLeAdvertiser ?: return
        advertiser = adv
        // Connectable lets peers open GATT connections to read the payload, and a timeout of 0
        // keeps advertising on until stop.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // Only the service UUID goes into the advertisement; the name is sent separately
        // in the scan response.
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .setIncludeDeviceName(false)
            .build()
        // MAGIC + name (at most 18 UTF-8 bytes, cut between characters) as manufacturer data in the
        // scan response, which must fit in 31 bytes.
        var name = myName.take(18)
        // take(18) limits characters, but multi-byte characters can still pass 18 bytes, so
        // characters drop from the end until the name fits; e.g. ten 3-byte characters are 30
        // bytes and end as six characters, 18 bytes.
        while (name.toByteArray(Charsets.UTF_8).size > 18) name = name.dropLast(1)
        val scanResp = AdvertiseData.Builder()
            .addManufacturerData(MANUFACTURER_ID, (MAGIC + name.toByteArray(Charsets.UTF_8)))
            .build()
        // Failures the platform reports later reach advertiseCallback; only exceptions thrown here
        // are caught.
        runCatching { advertiser?.startAdvertising(settings, data, scanResp, advertiseCallback) }
            .onFailure { Log.e(TAG, "adv: ${it.message}") }
    }

    @SuppressLint("MissingPermission")
    private fun startScanning(a: BluetoothAdapter) {
        val sc = a.bluetoothLeScanner ?: return
        scanner = sc
        // The filter limits results to devices that advertise SERVICE_UUID, so onScanResult sees
        // only peers.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        // ALL_MATCHES reports every matching advertisement rather than the first one only, which
        // keeps seen and rssi current for pruning.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
        runCatching { scanner?.startScan(listOf(filter), settings, scanCallback) }
            .onFailure { Log.e(TAG, "scan: ${it.message}") }
    }

    /** Connect, read the BrivoNo characteristic, return its text. */
    @SuppressLint("MissingPermission")
    fun connectAndRead(ctx: Context, address: String, onResult: (String?) -> Unit) {
        val a = adapter ?: (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // An address the adapter rejects, or a null adapter, yields null here, and onResult(null)
        // then runs on the caller's thread without being posted.
        val device = runCatching { a?.getRemoteDevice(address) }.getOrNull()
        if (device == null) { onResult(null); return }

        // Disconnect, read completion and the timeout can each reach finish, so this flag lets
        // only the first close the connection and report.
        var finished = false
        var gatt: BluetoothGatt? = null
        fun finish(result: String?, g: BluetoothGatt?) {
            if (finished) return
            finished = true
            runCatching { g?.close() }
            // Posted so that onResult always runs on the main thread, whatever thread the GATT
            // callback used.
            main.post { onResult(result) }
        }

        runCatching {
            // autoConnect false makes a direct connection attempt now, and TRANSPORT_LE forces the
            // LE transport.
            gatt = device.connectGatt(ctx, false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        // Service discovery starts only after a connection; the status argument is
                        // not checked.
                        BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                        // A disconnect at any stage before a read finishes yields null.
                        BluetoothProfile.STATE_DISCONNECTED -> finish(null, g)
                    }
                }

                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                    val ch = g.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID)
                    // A missing service or characteristic ends with null; otherwise the value
                    // arrives in one of the onCharacteristicRead overloads.
                    if (ch == null) finish(null, g) else g.readCharacteristic(ch)
                }

                @Suppress("DEPRECATION")
                override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                    // Older callback that takes the value from the characteristic itself; a status
                    // other than success gives null.
                    finish(if (status == BluetoothGatt.GATT_SUCCESS) ch.value?.toString(Charsets.UTF_8) else null, g)
                }

                // API 33+ overload.
                override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                    // Decodes the delivered bytes as UTF-8; a status other than success gives
                    // null.
                    finish(if (status == BluetoothGatt.GATT_SUCCESS) value.toString(Charsets.UTF_8) else null, g)
                }
            }, BluetoothDevice.TRANSPORT_LE)
        }.onFailure { finish(null, null) }

        // Safety timeout so we never hang; it closes the attempt's connection too.
        main.postDelayed({ if (!finished) finish(null, gatt) }, 12_000)
    }
}
