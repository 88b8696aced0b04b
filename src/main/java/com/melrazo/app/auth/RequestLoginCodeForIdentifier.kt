/*
 * Starts a login by requesting an OTP for the active handle or phone with no channel given, so the
 * server picks it. The identifier is saved into verifyIdentifier, which the other request
 * functions reuse in SignUp mode. Success moves step to Code, and failure only sets error.
 */
package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

/**
 * Ask the server to send a login OTP for the active login identifier (handle/phone).
 */
internal suspend fun requestLoginCodeForIdentifier(
    auth: AuthSession,
    loginKind: MutableState<IdKind>,
    loginHandle: MutableState<String>,
    loginPhone: MutableState<String>,
    verifyIdentifier: MutableState<String>,
    codeChannel: MutableState<String>,
    smsDispatchFailed: MutableState<Boolean>,
    emailFallbackReady: MutableState<Boolean>,
    codeHint: MutableState<String>,
    step: MutableState<AuthStep>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        val identifier = activeLoginIdentifier(loginKind.value, loginHandle.value, loginPhone.value)
        // Stored before the request, so it is kept even if the request throws.
        verifyIdentifier.value = identifier
        val r = auth.requestLoginOTP(identifier)
        codeChannel.value = r.channel
        smsDispatchFailed.value = false
        // For example, "sms" leaves email fallback false.
        emailFallbackReady.value = r.channel == "email"
        codeHint.value =
            if (r.channel == "magic") {
                r.hint.ifBlank { "Enter the code your admin gave you." }
            } else {
                "Code requested for ${r.hint}"
            }
        step.value = AuthStep.Code
    } catch (e: Throwable) {
        error.value = auth.lastError ?: (e.message ?: "Couldn't send code.")
    }
    sending.value = false
}
