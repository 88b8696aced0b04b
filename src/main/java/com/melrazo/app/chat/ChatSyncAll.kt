package com.melrazo.app.chat

/**
 * Run the shared sync work: prefetch rows, conversations, and groups.
 * All three steps always run; the result is true only if every step succeeded.
 */
suspend fun ChatStore.runChatSync(): Boolean {
    // Each step is stored first, so && cannot skip later steps.
    val prefetched = prefetchRecentMessages()
    val conversations = refreshConversations()
    val groups = refreshGroups()
    return prefetched && conversations && groups
}
