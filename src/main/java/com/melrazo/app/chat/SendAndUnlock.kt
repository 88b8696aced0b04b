package com.melrazo.app.chat

import androidx.compose.runtime.MutableState

/**
 * Sends a card action's text and, if the action locks the card, releases that lock again when
 * the send is not accepted.
 */
internal suspend fun sendAndUnlock(
    onSend: suspend (String) -> Boolean,
    text: String,
    locks: Boolean,
    id: String,
    state: MutableState<Set<String>>,
) {
    val accepted = onSend(text)
    // Only a rejected send of a locking action frees its id; accepted sends stay locked.
    if (!accepted && locks) {
        state.value = state.value - id
    }
}
