package com.melrazo.app.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchLoginCodeRequest(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    auth: AuthSession,
    identifier: MutableState<String>,
    verifyIdentifier: MutableState<String>,
    codeChannel: MutableState<String>,
    smsDispatchFailed: MutableState<Boolean>,
    emailFallbackReady: MutableState<Boolean>,
    codeHint: MutableState<String>,
    step: MutableState<AuthStep>,
) {
    // Marks the screen busy and clears the old error before the request is launched.
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val requested = identifier.value
            val result = auth.requestLoginOTP(requested)
            // Verification later uses this copy of the identifier the code was sent to, so edits to
            // identifier while the request runs do not change what the code is checked against.
            verifyIdentifier.value = requested
            codeChannel.value = result.channel
            smsDispatchFailed.value = false
            // The email fallback counts as ready only when the reply's channel is already "email".
            emailFallbackReady.value = result.channel == "email"
            codeHint.value = result.hint
            step.value = AuthStep.Code
        } catch (e: Throwable) {
            error.value = auth.lastError ?: (e.message ?: "Couldn't send code.")
        }
        loading.value = false
    }
}
