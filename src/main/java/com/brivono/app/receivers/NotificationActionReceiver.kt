package com.brivono.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.brivono.app.MainActivity
import com.brivono.app.data.BanManager

/**
 * Handles Allow / Cancel taps from the connection-request notification.
 *
 * ── ALLOW ──────────────────────────────────────────────────────────────────
 * Marks the device as allowed, stores the card in CardStash, removes the
 * notification, then brings MainActivity to the FRONT with the SHOW_CARD action.
 *
 * ── CANCEL ─────────────────────────────────────────────────────────────────
 * Records the cancel and shows either the cancel count or a 24-hour block notice.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Without a device id there is nothing to allow or cancel, so the tap is ignored.
        val deviceId = intent.getStringExtra("device_id") ?: return
        val bm = BanManager(ctx)
        // The request notification is removed for both actions, because action-button taps do not
        // auto-dismiss it.
        NotificationHelper.cancel(ctx)

        when (intent.action) {

            NotificationHelper.ACTION_ALLOW -> {
                // 1. Mark this device as allowed.
                bm.allow(deviceId)
                // 2. Stash the card so MainActivity can pick it up.
                CardStash.put(
                    deviceId   = deviceId,
                    senderName = intent.getStringExtra("sender_name")
                        ?: "BrivoNo User",
                    payload    = intent.getStringExtra("card_payload") ?: ""
                )
                // 3. Bring MainActivity to the front with the show-card action.
                ctx.startActivity(
                    Intent(ctx, MainActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity from a receiver context.
                        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity, which gets
                        // the intent through onNewIntent, instead of stacking another one.
                        flags  = Intent.FLAG_ACTIVITY_NEW_TASK or
                                 Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                 Intent.FLAG_ACTIVITY_CLEAR_TOP
                        action = NotificationHelper.ACTION_SHOW_CARD
                    }
                )
            }

            NotificationHelper.ACTION_CANCEL -> {
                val count = bm.cancel(deviceId)
                // The block check runs after cancel(), so it already reflects this cancel. A
                // positive remaining time means this cancel triggered the block.
                val msg   = if (bm.remainingMs(deviceId) > 0L)
                    "Device blocked for 24 hours" else "Request cancelled ($count)"
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
