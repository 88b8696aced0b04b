/*
 * Stores the result of the store's connect-link fetch in the given state, replacing its previous
 * value.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore

internal suspend fun fetchConnectLinkInto(
    connectLinkState: MutableState<String?>,
    chat: ChatStore
) {
    connectLinkState.value = chat.fetchConnectLink()
}
