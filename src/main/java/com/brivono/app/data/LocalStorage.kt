/*
 * Persists app state in the preferences DataStore returned by getDataStore(ctx). It stores a user
 * card, onboarding and card-done flags, a PIN hash, home settings and a connection history.
 * Objects are kept as Gson JSON strings, and each flow re-maps the store's data, falling back to a
 * default value. Every write goes through edit.
 */
package com.brivono.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivono.app.data.model.ConnectionRecord
import com.brivono.app.data.model.HomeSettings
import com.brivono.app.data.model.UserCard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LocalStorage(private val ctx: Context) {

    private val gson = Gson()

    // ── Flows ─────────────────────────────────────────────────────────────────

    val userCard: Flow<UserCard> = getDataStore(ctx).data.map { p ->
        runCatching { gson.fromJson(p[PK.USER_CARD], UserCard::class.java) }
            .getOrNull() ?: UserCard()
    }

    val isOnboarded: Flow<Boolean> = getDataStore(ctx).data.map { p ->
        p[PK.ONBOARDED] ?: false
    }

    val isCardDone: Flow<Boolean> = getDataStore(ctx).data.map { p ->
        p[PK.CARD_DONE] ?: false
    }

    /**
     * Emits the hash written by setPin, or an empty string when no PIN is stored.
     */
    val appPin: Flow<String> = getDataStore(ctx).data.map { p ->
        p[PK.APP_PIN] ?: ""
    }

    val home: Flow<HomeSettings> = getDataStore(ctx).data.map { p ->
        runCatching { gson.fromJson(p[PK.HOME], HomeSettings::class.java) }
            .getOrNull() ?: HomeSettings()
    }

    /**
     * Keeps the full generic type List<ConnectionRecord> so Gson can build typed list elements.
     */
    private val connType = object : TypeToken<List<ConnectionRecord>>() {}.type

    val connections: Flow<List<ConnectionRecord>> = getDataStore(ctx).data.map { p ->
        runCatching { gson.fromJson<List<ConnectionRecord>>(p[PK.CONNS], connType) }
            .getOrNull() ?: emptyList()
    }

    // ── Writes ────────────────────────────────────────────────────────────────

    suspend fun saveCard(c: UserCard) =
        getDataStore(ctx).edit { it[PK.USER_CARD] = gson.toJson(c) }

    suspend fun setOnboarded() =
        getDataStore(ctx).edit { it[PK.ONBOARDED] = true }

    suspend fun setCardDone() =
        getDataStore(ctx).edit { it[PK.CARD_DONE] = true }

    /**
     * Stores the hash of [pin], never the PIN itself.
     */
    suspend fun setPin(pin: String) =
        getDataStore(ctx).edit { it[PK.APP_PIN] = PinHasher.hash(pin) }

    /** Removes the stored PIN. */
    suspend fun clearPin() =
        getDataStore(ctx).edit { it.remove(PK.APP_PIN) }

    suspend fun saveHome(s: HomeSettings) =
        getDataStore(ctx).edit { it[PK.HOME] = gson.toJson(s) }

    /**
     * The list is read and rewritten inside one edit block, so the whole append is a single
     * transaction.
     */
    suspend fun addConnection(r: ConnectionRecord) = getDataStore(ctx).edit { p ->
        val cur = runCatching { gson.fromJson<List<ConnectionRecord>>(p[PK.CONNS], connType) }
            .getOrNull()?.toMutableList() ?: mutableListOf()
        cur.add(0, r)
        // Newest records come first and at most 500 are kept. With 500 stored, adding one drops
        // the oldest.
        p[PK.CONNS] = gson.toJson(cur.take(500))
    }

    /**
     * Writes an empty JSON array rather than removing the key, so connections emits an empty list.
     */
    suspend fun clearConnections() =
        getDataStore(ctx).edit { it[PK.CONNS] = "[]" }
}
