package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

suspend fun verifyLoginCode(
    auth: AuthSession,
    verifyIdentifier: MutableState<String>,
    otp: MutableState<String>,
    error: MutableState<String?>,
    verifying: MutableState<Boolean>,
) {
    // A rejected code shows the session's error, or a generic one.
    if (!auth.verifyLoginOTP(verifyIdentifier.value, otp.value)) {
        error.value = auth.lastError ?: "Verification failed."
    }
    // Cleared after either outcome. On success nothing else is set here.
    verifying.value = false
}
