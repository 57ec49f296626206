package com.brivono.app.nfc

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process holder for a pending NFC write payload. While
 * [pendingWritePayload] is non-null, a write is armed.
 */
object NfcBridge {
    @Volatile
    var pendingWritePayload: String? = null

    /** Outcome of a write attempt; cleared whenever a new payload is armed. */
    val writeResult = MutableStateFlow<String?>(null)

    fun arm(payload: String) {
        // Cleared before arming, so a stale result is never seen alongside the new payload.
        writeResult.value = null
        pendingWritePayload = payload
    }

    fun disarm() {
        pendingWritePayload = null
    }
}
