/*
 * Starts sign-up. It sets sending and clears the previous error at once, then passes every form
 * and result state to signUpAndRequestCode in a coroutine on scope. That call fills the code-step
 * state on success and clears sending either way.
 */
package com.melrazo.app.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchSignUpAndRequestCode(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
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
) {
    // Both writes happen before launch, so sending is already true and the old error is gone
    // before the coroutine runs.
    sending.value = true
    error.value = null
    scope.launch {
        signUpAndRequestCode(
            auth,
            suHandle,
            suFirstName,
            suLastName,
            suEmail,
            suCountryCode,
            suPhone,
            suReferral,
            codeChannel,
            smsDispatchFailed,
            emailFallbackReady,
            codeHint,
            verifyIdentifier,
            step,
            error,
            sending,
        )
    }
}
