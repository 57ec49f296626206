/*
 * Holds one pending card entry; put replaces any earlier entry, and take returns it once, then
 * clears it.
 */
package com.brivono.app.receivers

object CardStash {
    data class Entry(val deviceId: String, val senderName: String, val payload: String)
    @Volatile private var entry: Entry? = null
    fun put(deviceId: String, senderName: String, payload: String) { entry = Entry(deviceId, senderName, payload) }
    fun take(): Entry? { val e = entry; entry = null; return e }
}
