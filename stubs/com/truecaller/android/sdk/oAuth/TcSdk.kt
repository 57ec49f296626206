/*
 * Stand-in for the Truecaller OAuth SDK (com.truecaller.android.sdk.oAuth), which no registry
 * reachable here serves and which is a sign-in service. Only the members TruecallerBridge calls.
 * TcSdk reports the OAuth flow as not usable, as on a phone without the Truecaller app;
 * CodeVerifierUtil does its real work (a PKCE code verifier and its S256 challenge).
 */
package com.truecaller.android.sdk.oAuth

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class TcOAuthData(val authorizationCode: String, val state: String)

class TcOAuthError(val errorCode: Int, val errorMessage: String?)

interface TcOAuthCallback {
    fun onSuccess(data: TcOAuthData)
    fun onFailure(error: TcOAuthError)
    fun onVerificationRequired(error: TcOAuthError?)
}

class TcSdkOptions private constructor(val callback: TcOAuthCallback) {
    class Builder(activity: FragmentActivity, private val callback: TcOAuthCallback) {
        fun buttonColor(color: Int) = this
        fun buttonTextColor(color: Int) = this
        fun loginTextPrefix(prefix: Int) = this
        fun ctaText(text: Int) = this
        fun buttonShapeOptions(shape: Int) = this
        fun footerType(type: Int) = this
        fun sdkOptions(options: Int) = this
        fun build() = TcSdkOptions(callback)
    }
}

class TcSdk private constructor(private val options: TcSdkOptions) {
    /** No Truecaller app on this phone: the OAuth flow can't run. */
    val isOAuthFlowUsable: Boolean get() = false

    fun setOAuthState(state: String) {}
    fun setOAuthScopes(scopes: Array<String>) {}
    fun setCodeChallenge(challenge: String) {}

    fun getAuthorizationCode(activity: FragmentActivity) {
        options.callback.onFailure(TcOAuthError(1, "Truecaller app not installed"))
    }

    fun onActivityResultObtained(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?) {}

    companion object {
        private var instance: TcSdk? = null

        fun init(options: TcSdkOptions) { instance = TcSdk(options) }

        fun getInstance(): TcSdk = instance ?: throw IllegalStateException("TcSdk.init was not called")
    }
}

object CodeVerifierUtil {
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun generateRandomCodeVerifier(): String = b64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    fun getCodeChallenge(verifier: String): String? = runCatching {
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }.getOrNull()
}
