package com.melrazo.app.auth

import androidx.compose.runtime.MutableState

/** Switches to [mode] and clears the transient state of the previous mode. */
fun switchAuthMode(
    mode: AuthMode,
    modeState: MutableState<AuthMode>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    awaitingChoice: MutableState<Boolean>,
) {
    modeState.value = mode
    // The error, spinner and pending choice of the old mode never carry over to the new one.
    error.value = null
    loading.value = false
    awaitingChoice.value = false
}
