/*
 * Posts the one connection-request notification and removes it again. showConnectionRequest builds
 * three PendingIntents. Allow and Cancel are broadcasts to NotificationActionReceiver that carry
 * the device id, and Allow also carries the sender name and card payload. A tap on the
 * notification body opens MainActivity. Every request is posted under the same notification ID, so
 * a new request replaces the one on screen, and cancel clears whichever one is showing.
 */
package com.brivono.app.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.brivono.app.MainActivity

object NotificationHelper {

    const val ACTION_ALLOW     = "com.brivono.ACTION_ALLOW"
    const val ACTION_CANCEL    = "com.brivono.ACTION_CANCEL"
    /**
     * NotificationActionReceiver sets this action on the MainActivity intent after Allow; none of
     * the PendingIntents here use it.
     */
    const val ACTION_SHOW_CARD = "com.brivono.SHOW_CARD"

    // Fixed ID — only one connection request notification at a time.
    private const val REQUEST_NOTIF_ID = 1001

    /**
     * Request codes come from the device id's hash plus 0, 1 or 2, so the three PendingIntents
     * stay distinct: a hash of 500 gives 500, 501 and 502.
     */
    fun showConnectionRequest(ctx: Context, deviceId: String, senderName: String, cardPayload: String) {
        // Allow button — stores card and brings MainActivity to front.
        val allowPi = PendingIntent.getBroadcast(
            ctx, deviceId.hashCode(),
            Intent(ctx, NotificationActionReceiver::class.java).apply {
                action = ACTION_ALLOW
                putExtra("device_id",   deviceId)
                putExtra("sender_name", senderName)
                // If these extras are missing, the receiver uses a default sender name and an
                // empty payload instead.
                putExtra("card_payload", cardPayload)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Cancel button — dismisses and records the cancel.
        val cancelPi = PendingIntent.getBroadcast(
            ctx, deviceId.hashCode() + 1,
            Intent(ctx, NotificationActionReceiver::class.java).apply {
                action = ACTION_CANCEL
                putExtra("device_id", deviceId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Tapping the notification body opens the app.
        val openPi = PendingIntent.getActivity(
            ctx, deviceId.hashCode() + 2,
            Intent(ctx, MainActivity::class.java).apply {
                // No SHOW_CARD action is set here, so a body tap only opens the app and stashes no
                // card.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // This channel is created in BleService.setupChannels.
        val n = NotificationCompat.Builder(ctx, "sc_requests")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("$senderName wants to connect")
            .setContentText("Tap Allow to exchange cards")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(0, "Allow",  allowPi)
            .addAction(0, "Cancel", cancelPi)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(REQUEST_NOTIF_ID, n)
    }

    /**
     * NotificationActionReceiver calls this on every Allow or Cancel tap, before it checks the
     * action.
     */
    fun cancel(ctx: Context) =
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(REQUEST_NOTIF_ID)
}
