package com.melrazo.app.chat

/**
 * Handle a (re)join of the realtime channel. See ChatStore.onRealtimeJoined.
 */
suspend fun ChatStore.handleRealtimeJoined() {
    // All rejoin handling is left to onRealtimeJoined, and nothing runs before it.
    onRealtimeJoined()
}
