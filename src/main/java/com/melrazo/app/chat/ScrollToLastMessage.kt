package com.melrazo.app.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Jump (without animation) to the last message, using the largest scroll
 * offset so the list moves as far past its top as it can.
 */
internal suspend fun scrollToLastMessage(
    messages: List<Message>,
    listState: LazyListState,
) {
    // Skipped on an empty list, where messages.size - 1 would be -1 and no item exists.
    if (messages.isNotEmpty()) {
        listState.scrollToItem(messages.size - 1, Int.MAX_VALUE)
    }
}
