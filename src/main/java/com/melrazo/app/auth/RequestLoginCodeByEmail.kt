/*
 * Requests a login code sent by email, for the sign-up identifier awaiting verification in SignUp
 * mode, otherwise for the active login handle or phone. Success records the returned channel,
 * clears the SMS failure flag and sets a hint, while failure writes an error. The sending flag is
 * reset whichever path runs.
 */
package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

/**
 * Ask the server to (re)send the login code specifically by email.
 */
internal suspend fun requestLoginCodeByEmail(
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
        val r = auth.requestLoginOTP(identifier, "email")
        codeChannel.value = r.channel
        smsDispatchFailed.value = false
        // Set true without checking r.channel, unlike the other request functions.
        emailFallbackReady.value = true
        codeHint.value = "Code requested for ${r.hint}"
    } catch (e: Throwable) {
        // Prefers the session's lastError, then the exception message, then fixed text.
        error.value = auth.lastError ?: (e.message ?: "Couldn't send code.")
    }
    sending.value = false
}
