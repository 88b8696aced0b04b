package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow
import com.melrazo.app.net.uiMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a connection request to an ON VAULT match, marking the handle as
 * requested on success and showing an error message on failure.
 */
internal class SendRequestClick(
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val row: HandleMatchRow,
    private val requestedHandles: SnapshotStateMap<String, Boolean>,
    private val errorState: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        scope.launch {
            try {
                store.requestConnectionPhonebook(row.handle)
                // The key is lowercased so lookups ignore case, while the request above sends the
                // handle exactly as given.
                requestedHandles[row.handle.lowercase()] = true
            } catch (t: Throwable) {
                // requestedHandles stays unchanged on failure, so the row remains requestable for
                // a retry.
                setFriendsError(
                    errorState,
                    uiMessage(t, "Couldn't send that request. Please try again."),
                )
            }
        }
    }
}
