package com.brivono.app.truecaller

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.brivono.app.R
import com.truecaller.android.sdk.oAuth.CodeVerifierUtil
import com.truecaller.android.sdk.oAuth.TcOAuthCallback
import com.truecaller.android.sdk.oAuth.TcOAuthData
import com.truecaller.android.sdk.oAuth.TcOAuthError
import com.truecaller.android.sdk.oAuth.TcSdk
import com.truecaller.android.sdk.oAuth.TcSdkOptions
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Truecaller "Continue with Truecaller" — a tap-once phone verification.
 * The number is supplied by Truecaller's consent sheet; the returned
 * authorization code is exchanged for a token, which is then used to
 * read the verified phone and name.
 *
 * Call pattern:
 *   TruecallerBridge.init(activity)          // idempotent
 *   TruecallerBridge.start(activity)         // primary tap — opens the Truecaller consent sheet
 *   override fun onActivityResult(...) { ...; TruecallerBridge.onActivityResult(this, ...) }
 * Observe [state]. On Success your handler must call clear() once consumed
 * (any non-Running state keeps a fresh flow enabled).
 */
object TruecallerBridge {

    // Read from resources in init(). No client secret is sent: the
    // authorization-code exchange relies on PKCE.
    private var clientId: String = ""
    private const val TOKEN_URL = "https://oauth-account-noneu.truecaller.com/v1/token"
    private const val USERINFO_URL = "https://oauth-account-noneu.truecaller.com/v1/userinfo"

    sealed interface TcState {
        data object Idle : TcState
        data object Running : TcState
        data class Success(val phone: String, val name: String) : TcState
        data class Failed(val reason: String) : TcState
    }

    /** Reset via clear() once a result is consumed. */
    val state = MutableStateFlow<TcState>(TcState.Idle)

    // SupervisorJob scope; exchange() is fire-and-wrapped in try/catch so a
    // network error never crashes (supervisor keeps the tree alive anyway)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var initialised = false
    private var requestedState = ""
    private var codeVerifier = ""

    // True only when the SDK was initialised and reports the OAuth flow
    // as usable. Any SDK call that throws counts as "not usable", so a
    // misconfiguration surfaces as a hidden button rather than a crash.
    val isUsable: Boolean
        get() = initialised &&
          runCatching { TcSdk.getInstance().isOAuthFlowUsable }.getOrDefault(false)

    private val callback = object : TcOAuthCallback {
        override fun onSuccess(data: TcOAuthData) {
            // CSRF check: the state we set on the SDK must round-trip
            // untouched; a mismatch means the response wasn't ours.
            if (data.state != requestedState) {
                // The code is never exchanged when the state doesn't match.
                state.value = TcState.Failed("Security check failed, try again")
                return
            }
            exchange(data.authorizationCode)
        }

        override fun onFailure(error: TcOAuthError) {
            // Failures arrive here, including cancellation, and a missing message falls back to a
            // cancel text.
            state.value = TcState.Failed(error.errorMessage ?: "Truecaller verification cancelled")
        }

        override fun onVerificationRequired(error: TcOAuthError?) {
            // Number not on Truecaller: report it so another way can be offered.
            state.value = TcState.Failed(
              error?.errorMessage ?: "Number not on Truecaller — verify another way"
            )
        }
    }

    // Idempotent.
    fun init(activity: FragmentActivity) {
        if (initialised) return
        // clientId is resolved at runtime from string resources.
        clientId = activity.getString(R.string.truecaller_client_id)
        val options = TcSdkOptions.Builder(activity, callback)
          .buttonColor(0xFF4F46E5.toInt())
          .buttonTextColor(0xFFFFFFFF.toInt())
          .loginTextPrefix(0)
          .ctaText(0)
          .buttonShapeOptions(128)
          .footerType(4)
          .sdkOptions(64)
          .build()
        // A failing SDK init must be a silent fallback (isUsable stays
        // false), never an exception that crashes app launch
        runCatching { TcSdk.init(options) }
        // This is set even if TcSdk.init threw, so a failed init is never retried. isUsable then
        // falls back to false through its runCatching.
        initialised = true
    }

    // Opens the consent sheet. Guarded: if Truecaller can't run on
    // this device, fail into a message instead of a dead button.
    fun start(activity: FragmentActivity) {
        if (!isUsable) {
            state.value = TcState.Failed("Truecaller not available on this device")
            return
        }
        // Running is set before the consent sheet opens, so clear() can't reset the state while
        // the sheet is up.
        state.value = TcState.Running
        // A fresh state and verifier are made on every start, so a late callback from an earlier
        // attempt fails the state check in onSuccess.
        requestedState = UUID.randomUUID().toString()
        codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier()
        val codeChallenge = CodeVerifierUtil.getCodeChallenge(codeVerifier)
        with(TcSdk.getInstance()) {
            setOAuthState(requestedState)
            setOAuthScopes(arrayOf(
              "openid",
              "profile",
              "phone",
              "email",
              "offline_access"
            ))
            // When no challenge is produced, none is sent, but the verifier is still posted at
            // exchange.
            if (codeChallenge != null) setCodeChallenge(codeChallenge)
            getAuthorizationCode(activity)
        }
    }

    // Must be forwarded from the host Activity. Delegates only the
    // Truecaller request code, so an unrelated result elsewhere
    // in the activity isn't swallowed.
    fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code is passed to the SDK. Any other result is ignored here and left
        // to the host Activity. SDK errors are swallowed.
        if (requestCode == 100) {
            runCatching {
                TcSdk.getInstance().onActivityResultObtained(activity, requestCode, resultCode, data)
            }
        }
    }

    // Resets to Idle so a subsequent flow isn't blocked. A Success
    // must be clear()ed only AFTER the consumer reacted to it.
    fun clear() {
        // A Running flow is left alone, so clear() can't cut off a verification in flight. Only
        // Idle, Success or Failed go back to Idle.
        if (state.value !is TcState.Running) state.value = TcState.Idle
    }

    // Authorization code → token exchange → user info. Happens
    // entirely in this native code; no credential touches a web view.
    private fun exchange(authCode: String) {
        scope.launch {
            try {
                val token = postForToken(authCode)
                // Null or blank covers a non-2xx response, an error with no body, and a reply
                // without access_token.
                if (token.isNullOrBlank()) {
                    state.value = TcState.Failed("Could not complete verification (network)")
                    return@launch
                }
                val info = getUserInfo(token)
                // optString gives "" for a missing key, and a null info also ends as "". A missing
                // number is therefore handled by the blank check below.
                val phone = info?.optString("phone_number").orEmpty()
                // Blank parts are dropped. Given "A" and family "" gives "A". Both present gives
                // "A B".
                val name = listOf(
                  info?.optString("given_name").orEmpty(),
                  info?.optString("family_name").orEmpty(),
                ).filter { it.isNotBlank() }.joinToString(" ")
                if (phone.isBlank()) {
                    state.value = TcState.Failed("Verification succeeded but no number returned")
                } else {
                    state.value = TcState.Success(phone = phone, name = name)
                }
            } catch (e: Exception) {
                // This also catches malformed JSON thrown by JSONObject and timeouts, so the flow
                // always ends in Failed.
                state.value = TcState.Failed(e.message ?: "Verification error")
            }
        }
    }

    private fun postForToken(authCode: String): String? {
        val body =
          "grant_type=" + enc("authorization_code") +
          "&client_id=" + enc(clientId) +
          "&code=" + enc(authCode) +
          "&code_verifier=" + enc(codeVerifier)
        val conn = (URL(TOKEN_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Each of connect and read is limited to 15 s.
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        // The form body is sent as it is written. For example, a space in a value is encoded as
        // "+".
        OutputStreamWriter(conn.outputStream).use { it.write(body) }
        val response = readBody(conn) ?: return null
        return JSONObject(response).optString("access_token").ifBlank { null }
    }

    private fun getUserInfo(accessToken: String): JSONObject? {
        val conn = (URL(USERINFO_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        val response = readBody(conn) ?: return null
        return JSONObject(response)
    }

    // Returns the body on 2xx, null otherwise (caller decides).
    // Error bodies are still drained before disconnecting.
    private fun readBody(conn: HttpURLConnection): String? {
        val code = conn.responseCode
        // On a non-2xx status with no error stream, this returns null straight away, before the
        // connection is disconnected. The elvis binds only to errorStream.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: return null
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        conn.disconnect()
        // Error bodies are read in full but discarded. Callers only see null, never the server's
        // message.
        return if (code in 200..299) text else null
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
