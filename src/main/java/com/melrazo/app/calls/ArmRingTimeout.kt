package com.melrazo.app.calls

import kotlinx.coroutines.delay

/** Ends the call after ring_ms if it is still the current call and never connected. */
internal suspend fun CallManager.armRingTimeout(cid: String) {
    delay(CallConfig.timeouts.ring_ms)
    // The cid check keeps a stale timer from ending a later call.
    if (callId == cid && state != CallState.Connected) {
        endCall("ring_timeout")
    }
}
