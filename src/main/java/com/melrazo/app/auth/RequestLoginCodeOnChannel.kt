/*
 * Resends a login OTP to the identifier chosen as in the email request, keeping email when that is
 * already the channel and otherwise letting the server choose. The result is recorded into the
 * shared state as in the other request functions, and sending is reset at the end.
 */
package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

/**
 * Request a login OTP again, staying on email when that is the current code channel.
 */
internal suspend fun requestLoginCodeOnChannel(
    auth: AuthSession,
    mode: MutableState<AuthMode>,
    verifyIdentifier: MutableState<String>,
    loginKind: MutableState<IdKind>,
    loginHandle: MutableState<String>,
    loginPhone: MutableState<String>,
    codeChannel: MutableState<String>,
    smsDispatchFailed: MutableState<Boolean>,
    emailFallbackReady: MutableState<Boolean>,
    codeHint: MutableState<String>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        val identifier = if (mode.value == AuthMode.SignUp) {
            verifyIdentifier.value
        } else {
            activeLoginIdentifier(loginKind.value, loginHandle.value, loginPhone.value)
        }
        // For example, "email" pins email, while "sms" or "magic" sends null.
        val channel = if (codeChannel.value == "email") "email" else null
        val r = auth.requestLoginOTP(identifier, channel)
        codeChannel.value = r.channel
        smsDispatchFailed.value = false
        // Only switches fallback on, so an earlier true value is never cleared here.
        if (r.channel == "email") {
            emailFallbackReady.value = true
        }
        codeHint.value = "Code requested for ${r.hint}"
    } catch (e: Throwable) {
        error.value = auth.lastError ?: (e.message ?: "Couldn't send code.")
    }
    // Runs after the try/catch, so it clears on success and failure alike.
    sending.value = false
}
