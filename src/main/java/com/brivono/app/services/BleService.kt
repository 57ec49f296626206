/*
 * Foreground service that keeps BleManager discovery running. A START intent posts the ongoing
 * scan notification and then passes the card payload and sender name to BleManager.start. Any
 * other intent, including a null one, stops BleManager, removes the notification and stops the
 * service. onCreate creates both notification channels, including the one NotificationHelper posts
 * connection requests to.
 */
package com.brivono.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.brivono.app.MainActivity
import com.brivono.app.ble.BleManager

class BleService : Service() {

    companion object {
        const val ACTION_START   = "com.brivono.BLE_START"
        const val ACTION_STOP    = "com.brivono.BLE_STOP"
        const val EXTRA_PAYLOAD  = "card_payload"
        const val EXTRA_NAME     = "sender_name"
        /**
         * This differs from NotificationHelper's 1001, so the scan notification and a connection
         * request can be shown at the same time.
         */
        private const val NOTIF_ID = 2001
    }

    override fun onCreate() {
        super.onCreate(); setupChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_START) {
            val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: ""
            val name    = intent.getStringExtra(EXTRA_NAME)    ?: "BrivoNo User"
            // The notification is posted before discovery starts, so the scan already runs while
            // the service is in the foreground.
            startForeground(NOTIF_ID, buildNote())
            BleManager.start(applicationContext, payload, name)
        } else {
            // Any other action (including STOP or a null intent) shuts the scan down.
            BleManager.stop(applicationContext)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // If the process is killed, the system does not restart the service, so discovery stays
        // off until a new START arrives.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Discovery also stops here, so it ends even when the service is destroyed without a STOP
     * intent.
     */
    override fun onDestroy() { BleManager.stop(applicationContext); super.onDestroy() }

    private fun buildNote(): Notification {
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, "sc_ble")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("BrivoNo Nearby")
            .setContentText("Discovering people around you…")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pi)
            .build()
    }

    private fun setupChannels() {
        val mgr = getSystemService(NotificationManager::class.java)!!
        // This runs on every onCreate; creating a channel whose ID already exists does not add a
        // second one.
        mgr.createNotificationChannel(
            NotificationChannel("sc_ble",
                "Nearby Scan", NotificationManager.IMPORTANCE_LOW))
        // High importance lets connection requests from NotificationHelper pop up on screen, while
        // the scan channel above stays low.
        mgr.createNotificationChannel(
            NotificationChannel("sc_requests",
                "Connection requests", NotificationManager.IMPORTANCE_HIGH))
    }
}
