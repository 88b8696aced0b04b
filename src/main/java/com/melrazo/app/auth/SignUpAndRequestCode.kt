package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

/**
 * Signs up with the form values and, on success, moves to the code step.
 * Any failure is shown through [error]; [sending] is cleared either way.
 */
suspend fun signUpAndRequestCode(
    auth: AuthSession,
    suHandle: MutableState<String>,
    suFirstName: MutableState<String>,
    suLastName: MutableState<String>,
    suEmail: MutableState<String>,
    suCountryCode: MutableState<String>,
    suPhone: MutableState<String>,
    suReferral: MutableState<String>,
    codeChannel: MutableState<String>,
    smsDispatchFailed: MutableState<Boolean>,
    emailFallbackReady: MutableState<Boolean>,
    codeHint: MutableState<String>,
    verifyIdentifier: MutableState<String>,
    step: MutableState<AuthStep>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        val result =
            auth.signUp(
                handle = suHandle.value,
                firstName = suFirstName.value,
                lastName = suLastName.value,
                email = suEmail.value,
                countryCode = suCountryCode.value,
                phone = phoneE164(suPhone.value, suCountryCode.value),
                referral = suReferral.value,
            )
        // Channel and hint come from the sign-up reply. A freshly requested code clears any
        // earlier SMS failure flag.
        codeChannel.value = result.channel
        smsDispatchFailed.value = false
        emailFallbackReady.value = result.channel == "email"
        // Falls back to the typed handle when the reply has none. For example, a null handle with
        // "alice" typed gives "Welcome, @alice. Code requested for " followed by the hint.
        codeHint.value = "Welcome, @${result.handle ?: suHandle.value}. Code requested for ${result.hint}"
        // The code step verifies against the handle, not against the email or phone that was
        // entered.
        verifyIdentifier.value = result.handle ?: suHandle.value
        step.value = AuthStep.Code
    } catch (e: Throwable) {
        // The session's own error wins over the exception message.
        error.value = auth.lastError ?: e.message ?: "Sign-up failed."
    }
    // This sits outside the try, so sending clears after both success and a caught failure.
    sending.value = false
}
