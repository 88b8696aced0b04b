package com.melrazo.app.chat

import com.melrazo.app.calls.CallManager
import com.melrazo.app.calls.CallState

/**
 * Whether a call handled by [CallManager] is currently in progress.
 *
 * `true` if the call is in any state other than idle or ended, and `false` otherwise.
 */
val vaultCallInProgress: Boolean
    get() = when (CallManager.state) {
        // The state is read anew on every access. Every other state counts as in progress.
        CallState.Idle, CallState.Ended -> false
        else -> true
    }
