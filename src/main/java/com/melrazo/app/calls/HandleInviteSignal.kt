package com.melrazo.app.calls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Handles an invite signal on the main thread. */
internal suspend fun CallManager.handleInviteSignal(event: String, payload: JsonObject) {
    // The caller suspends until onInviteSignal finishes on the main dispatcher.
    withContext(Dispatchers.Main) {
        onInviteSignal(event, payload)
    }
}
