package com.brivono.app.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.widget.Toast
import androidx.core.content.IntentCompat

/**
 * Tag I/O for every activity that takes tags: while one is in front it receives them; an armed
 * [NfcBridge] payload is written to the tag, otherwise the card on the tag is read.
 */
object NfcTags {
    /** The app's own MIME type; the manifest lets a tag of this type open MainActivity. */
    const val MIME = "application/vnd.com.brivono.card"

    private val TAG_ACTIONS = setOf(
        NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED
    )

    fun message(payload: String) = NdefMessage(NdefRecord.createMime(MIME, payload.toByteArray(Charsets.UTF_8)))

    fun listen(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        val pi = PendingIntent.getActivity(
            activity, 0, Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )
        runCatching { adapter.enableForegroundDispatch(activity, pi, null, null) }
    }

    fun stopListening(activity: Activity) {
        runCatching { NfcAdapter.getDefaultAdapter(activity)?.disableForegroundDispatch(activity) }
    }

    /**
     * Handles a tag intent. [read] gets the payload text and the tag id and says whether it held a
     * card; without [read] only armed writes are done.
     */
    fun onTagIntent(activity: Activity, intent: Intent?, read: ((String, String) -> Boolean)?) {
        if (intent == null || intent.action !in TAG_ACTIONS) return
        val tag = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
        val armed = NfcBridge.pendingWritePayload
        if (armed != null) {
            NfcBridge.writeResult.value = if (tag == null) "error:No tag found" else write(tag, armed)
            NfcBridge.disarm()
            return
        }
        if (read == null) return
        val id = (intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: tag?.id ?: ByteArray(0))
            .joinToString("") { "%02x".format(it) }
        val text = readPayload(intent)
        if (text == null || !read(text, id)) {
            Toast.makeText(activity, "No BrivoNo card on this tag", Toast.LENGTH_SHORT).show()
        }
    }

    /** The text of the first record of the app's MIME type in the intent's NDEF messages. */
    fun readPayload(intent: Intent): String? =
        IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
            ?.filterIsInstance<NdefMessage>()
            ?.flatMap { it.records.asList() }
            ?.firstOrNull { it.tnf == NdefRecord.TNF_MIME_MEDIA && String(it.type, Charsets.US_ASCII) == MIME }
            ?.let { String(it.payload, Charsets.UTF_8) }

    /** Writes [payload] as an NDEF message, formatting a blank tag; "success" or "error:<reason>". */
    fun write(tag: Tag, payload: String): String = try {
        val msg = message(payload)
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.use {
                it.connect()
                when {
                    !it.isWritable -> "error:Tag is read-only"
                    it.maxSize < msg.byteArrayLength -> "error:Tag is too small for your card"
                    else -> { it.writeNdefMessage(msg); "success" }
                }
            }
        } else {
            val blank = NdefFormatable.get(tag)
            if (blank == null) "error:This tag can't hold an NDEF message"
            else blank.use { it.connect(); it.format(msg); "success" }
        }
    } catch (e: Exception) {
        "error:${e.message.orEmpty()}"
    }
}
