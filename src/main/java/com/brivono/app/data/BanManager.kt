/*
 * Keeps per-id cancel counts and timed bans in private shared preferences under "c_<id>" and
 * "b_<id>"; cancel raises the count and, once it reaches the limit, stores an expiry timestamp,
 * which isBanned and remainingMs compare with the current time.
 */
package com.brivono.app.data

import android.content.Context
import kotlin.math.max

class BanManager(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("sc_bans", Context.MODE_PRIVATE)

    fun isBanned(id: String): Boolean {
        val until = prefs.getLong("b_$id", 0L)
        if (until > System.currentTimeMillis()) return true
        // An expired ban also resets the cancel count, so the next cancel after expiry counts as 1
        // again.
        if (until > 0L) clear(id)
        return false
    }

    /** Increments cancel count; returns new count. Once MAX_CANCELS is reached, triggers a ban. */
    fun cancel(id: String): Int {
        val n = prefs.getInt("c_$id", 0) + 1
        prefs.edit().putInt("c_$id", n).apply()
        // Every cancel at or past the limit renews the expiry, so a fourth cancel during a ban
        // sets a full BAN_MS from now.
        if (n >= MAX_CANCELS) {
            prefs.edit().putLong("b_$id", System.currentTimeMillis() + BAN_MS).apply()
        }
        return n
    }

    fun allow(id: String) {
        prefs.edit().remove("c_$id").remove("b_$id").apply()
    }

    fun clear(id: String) {
        prefs.edit().remove("b_$id").remove("c_$id").apply()
    }

    fun cancelCount(id: String): Int = prefs.getInt("c_$id", 0)

    /**
     * Without a stored ban the default 0 minus now is negative, so this returns 0.
     */
    fun remainingMs(id: String): Long =
        max(0L, prefs.getLong("b_$id", 0L) - System.currentTimeMillis())

    companion object {
        private const val MAX_CANCELS = 3
        private const val BAN_MS = 86_400_000L   // 1 day
    }
}
