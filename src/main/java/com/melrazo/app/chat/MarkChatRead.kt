package com.melrazo.app.chat

/** Load the chat's thread and clear its unread count. */
internal suspend fun markChatRead(
    store: ChatStore,
    cid: String,
) {
    // The load finishes before the unread count is cleared, because the calls run in sequence.
    store.loadByCid(cid)
    store.markRead(cid)
}
