package com.melrazo.app.chat

/**
 * Apply sync events.
 */
suspend fun ChatStore.handleChatSyncEvents(events: List<ChatSyncClient.SyncEvent>): Boolean =
    applyChatSyncEvents(events)
