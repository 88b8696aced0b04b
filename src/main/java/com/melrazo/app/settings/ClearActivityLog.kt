/*
 * Asks the store to clear activity, then reloads the loading, items and error states through
 * refresh, without checking any result.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore

internal suspend fun clearActivityLog(
    store: ChatStore,
    loadingState: MutableState<Boolean>,
    itemsState: MutableState<List<ChatStore.ActivityItem>>,
    errState: MutableState<String?>,
) {
    store.clearActivity()
    refresh(store, loadingState, itemsState, errState)
}
