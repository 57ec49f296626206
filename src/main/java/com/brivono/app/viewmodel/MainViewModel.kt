/*
 * Holds the app's screen state by turning LocalStorage flows into StateFlows and sending every
 * write back to storage through viewModelScope coroutines. The PIN unlock flag, the pending
 * incoming card and the detection flag live only in memory here. Cards travel between devices as
 * pipe-separated text: buildPayload writes it, and parsePayload reads it back into a ReceivedCard,
 * which setPendingCard then records as a connection. Export and import round-trip the UserCard as
 * Gson JSON.
 */
package com.brivono.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.brivono.app.data.BanManager
import com.brivono.app.data.LocalStorage
import com.brivono.app.data.model.ConnectionRecord
import com.brivono.app.data.model.HomeSettings
import com.brivono.app.data.model.ReceivedCard
import com.brivono.app.data.model.UserCard
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val storage    = LocalStorage(app)
    val banManager = BanManager(app)
    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, so brief gaps such as
     * rotation do not restart the storage reads.
     */
    private val sharing = SharingStarted.WhileSubscribed(5000)

    val userCard: StateFlow<UserCard> = storage.userCard
        .stateIn(viewModelScope, sharing, UserCard())

    /** True once onboarding is done. */
    val isOnboarded: StateFlow<Boolean> = storage.isOnboarded
        .stateIn(viewModelScope, sharing, false)

    /** True once the user has set up the business card. */
    val isCardDone: StateFlow<Boolean> = storage.isCardDone
        .stateIn(viewModelScope, sharing, false)

    /** Both flags as one state; ready turns true once both stored values have been read. */
    val boot: StateFlow<BootState> = combine(storage.isOnboarded, storage.isCardDone) { o, c ->
        BootState(true, o, c)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BootState())

    /** Home settings. */
    val homeSettings: StateFlow<HomeSettings> = storage.home.stateIn(viewModelScope, sharing, HomeSettings())

    val connections: StateFlow<List<ConnectionRecord>> = storage.connections
        .stateIn(viewModelScope, sharing, emptyList())

    /** App PIN and whether this session has been unlocked. */
    val appPin: StateFlow<String> = storage.appPin
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Not persisted, so a newly created ViewModel starts locked.
     */
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    fun unlock() { _unlocked.value = true }
    fun lock()   { _unlocked.value = false }

    /**
     * Each write returns its Job right away; the matching StateFlow updates only when storage
     * emits the new value.
     */
    fun setPin(pin: String)  = viewModelScope.launch { storage.setPin(pin) }
    fun clearPin()           = viewModelScope.launch { storage.clearPin() }

    fun setOnboarded()                  = viewModelScope.launch { storage.setOnboarded() }
    fun saveCard(c: UserCard)           = viewModelScope.launch { storage.saveCard(c) }
    fun setCardDone()                   = viewModelScope.launch { storage.setCardDone() }
    fun saveHome(s: HomeSettings)       = viewModelScope.launch { storage.saveHome(s) }
    fun clearConnections()              = viewModelScope.launch { storage.clearConnections() }

    // ── Incoming card state (survives rotation) ───────────────────────────────
    private val _pendingCard = MutableStateFlow<ReceivedCard?>(null)
    val pendingCard: StateFlow<ReceivedCard?> = _pendingCard.asStateFlow()

    /** Whether card detection is active. */
    private val _detectionActive = MutableStateFlow(false)
    val detectionActive: StateFlow<Boolean> = _detectionActive.asStateFlow()

    /**
     * Each non-null call launches a connection record, so the same card set twice reaches storage
     * twice; null only clears the pending card.
     */
    fun setPendingCard(c: ReceivedCard?)  { _pendingCard.value = c; if (c != null) onCardReceived(c) }
    fun setDetectionActive(v: Boolean)    { _detectionActive.value = v }

    fun onCardReceived(c: ReceivedCard) = viewModelScope.launch {
        storage.addConnection(ConnectionRecord(c.deviceId, c.name, c.timestamp, c.transferMethod))
    }

    // ── Payload builder (text) ────────────────────────────────────────────────
    private val SEP = "|"
    private fun enc(s: String) = Uri.encode(s)   // URL-encodes | so it never breaks the field split

    /**
     * Hidden fields become empty strings so every field keeps its index. For example, a name "A|B"
     * with only email "x" visible gives "SC1|A%7CB||x|||…" and ends in "1" or "0" for verified.
     */
    fun buildPayload(card: UserCard): String = listOf(
        "SC1",
        enc(card.name),
        if (card.phoneVisible)     enc(card.phone)       else "",
        if (card.emailVisible)     enc(card.email)       else "",
        if (card.telegramVisible)  enc(card.telegramId)  else "",
        if (card.instagramVisible) enc(card.instagramId) else "",
        if (card.websiteVisible)   enc(card.website)     else "",
        enc(card.tagline),
        enc(card.themeColorHex),
        enc(card.cardStyleId),
        enc(card.entryStyle),
        if (card.verified) "1" else "0"
    ).joinToString(SEP)

    /**
     * Returns null for a missing "SC1|" prefix, fewer than 11 fields, or any exception.
     */
    fun parsePayload(raw: String, deviceId: String, method: String): ReceivedCard? = try {
        // Hard limits before parsing
        val trimmed = raw.trim().take(4096)
        if (!trimmed.startsWith("SC1$SEP")) {
            null
        } else {
            // Safe to split because buildPayload encodes each field, so a literal pipe only
            // separates fields.
            val p = trimmed.split(SEP)
            if (p.size < 11) {
                null
            } else {
                // Decodes one field and caps it at 120 characters; name, phone and tagline are cut
                // further below.
                fun g(i: Int) = Uri.decode(p[i]).take(120)
                ReceivedCard(
                    deviceId      = deviceId,
                    name          = g(1).take(60).ifBlank { "BrivoNo User" },
                    phone         = g(2).take(20),
                    email         = g(3),
                    telegramId    = g(4),
                    instagramId   = g(5),
                    website       = g(6),
                    tagline       = g(7).take(80),
                    themeColorHex = g(8).ifBlank { "#6C63FF" },
                    cardStyleId   = g(9).ifBlank { "aurora" },
                    entryStyle    = g(10).ifBlank { "slide" },
                    phoneVisible = g(2).isNotEmpty(),
                    emailVisible = g(3).isNotEmpty(),
                    telegramVisible = g(4).isNotEmpty(),
                    instagramVisible = g(5).isNotEmpty(),
                    websiteVisible = g(6).isNotEmpty(),
                    verified      = p.size > 11 && g(11) == "1",
                    transferMethod = method
                )
            }
        }
    } catch (_: Exception) { null }

    // ── Account export / import ──

    /** Export the card as a single JSON string the user can copy/save. */
    fun exportAccount(): String = Gson().toJson(userCard.value)

    /** Import an account string: restores the card and marks card setup done. */
    fun importAccount(json: String): Boolean = try {
        // Trimmed, blank input makes Gson return null, which the check below turns into false.
        val c = Gson().fromJson(json.trim(), UserCard::class.java)
        if (c != null && c.name.isNotBlank()) {
            // The save and the flag are separate launched coroutines, so true is returned before
            // either write has finished.
            saveCard(c)
            setCardDone()
            true
        } else false
    } catch (_: Exception) { false }
}
