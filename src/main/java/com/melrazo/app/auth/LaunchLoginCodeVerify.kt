/*
 * Sets verifying and clears the old error at once, then runs verifyLoginCode in a coroutine on
 * scope, which clears verifying when it finishes.
 */
package com.melrazo.app.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchLoginCodeVerify(
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    error: MutableState<String?>,
    auth: AuthSession,
    verifyIdentifier: MutableState<String>,
    otp: MutableState<String>,
) {
    verifying.value = true
    error.value = null
    scope.launch {
        verifyLoginCode(auth, verifyIdentifier, otp, error, verifying)
    }
}
