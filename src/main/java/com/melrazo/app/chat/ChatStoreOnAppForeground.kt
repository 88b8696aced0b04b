package com.melrazo.app.chat

import com.melrazo.app.net.RealtimeClient
import com.melrazo.app.net.SupabaseAPI

/** Re-bootstrap when the app returns to foreground. */
suspend fun ChatStore.rebootstrapOnForeground() {
    // Reconnect realtime first.
    runCatching {
        val jwt = SupabaseAPI.currentBearerToken()
        // With no token, realtime stays disconnected, but the refreshes below still run.
        if (!jwt.isNullOrEmpty()) {
            RealtimeClient.ensureConnected(jwt)
        }
    }

    // Each refresh step runs independently; a failure does not stop the next one.
    runCatching { refreshConversations() }
    runCatching { refreshGroups() }
    runCatching { prefetchRecentMessages() }

    // Not wrapped, so an exception here reaches the caller.
    refreshConnectionState()
}
