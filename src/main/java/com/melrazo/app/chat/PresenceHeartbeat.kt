package com.melrazo.app.chat

import kotlinx.coroutines.delay

/** Pulls fresh presence every ~20s. */
internal suspend fun presenceLoop(store: ChatStore) {
    while (true) {
        // Waits first, so the first refresh comes 20 seconds after the loop starts.
        delay(20_000)
        try {
            store.refreshPresence()
        } catch (_: Throwable) { /* swallow */ }
    }
}
