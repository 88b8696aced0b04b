/*
 * Draws the lazy-list row at a given index for a handle match, combining its server-reported state
 * with locally tracked flags. Three snapshot maps keyed by lowercased handle, a shared error state
 * and a coroutine scope are handed to the click handlers built here. The requested and accepting
 * maps are also read here, so changes to them recompose the row.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow

import kotlinx.coroutines.CoroutineScope

internal class HandleMatchItemContent(
    private val items: List<HandleMatchRow>,
    private val requestedHandles: SnapshotStateMap<String, Boolean>,
    private val acceptingHandles: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val onOpenChat: (String) -> Unit,
    private val error: MutableState<String?>,
    private val acceptedHandles: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items.
        val row = items[index]
        // A locally sent request shows as pending before the server state catches up
        val displayState = if (requestedHandles[row.handle.lowercase()] == true) "pending_out" else (row.state ?: "none")
        // A handle such as "Ana" is looked up as "ana", so flags must be stored under the
        // lowercased form; a missing key means not busy.
        val busy = acceptingHandles[row.handle.lowercase()] == true
        // Each handler is remembered against the values it captures, so a changed row or scope
        // builds a new handler.
        OnVaultRow(
            handle = row.handle,
            state = displayState,
            accepting = busy,
            onRequest = remember(scope, store, row) {
                SendRequestClick(scope = scope, store = store, row = row, requestedHandles = requestedHandles, errorState = error)
            },
            onAccept = remember(row, scope, store, onOpenChat) {
                AcceptRequestClick(
                    row = row,
                    acceptingHandles = acceptingHandles,
                    scope = scope,
                    store = store,
                    acceptedHandles = acceptedHandles,
                    onOpenChat = onOpenChat,
                    errorState = error,
                )
            },
            onOpen = remember(onOpenChat, row) { OpenChatClick(onOpenChat = onOpenChat, row = row) },
        )
    }
}
