package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow
import com.melrazo.app.net.uiMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accepts a pending inbound connection request, marking the handle as
 * accepted and opening a chat on success. Shows an error message on
 * failure. Ignores clicks while an accept for the same handle is running.
 */
internal class AcceptRequestClick(
    private val row: HandleMatchRow,
    private val acceptingHandles: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val acceptedHandles: SnapshotStateMap<String, Boolean>,
    private val onOpenChat: (handle: String) -> Unit,
    private val errorState: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        val key = row.handle.lowercase()
        // A second tap while an accept for this handle is still running does nothing.
        if (acceptingHandles[key] == true) return
        // Set before launching so the guard already holds before the coroutine starts.
        acceptingHandles[key] = true
        scope.launch {
            try {
                store.acceptConnectionFromHandle(row.handle)
                acceptedHandles[key] = true
                // Reached only after the accept succeeded and the handle is marked accepted.
                onOpenChat(row.handle)
            } catch (t: Throwable) {
                setFriendsError(
                    errorState,
                    uiMessage(t, "Couldn't accept that request. Please try again."),
                )
            } finally {
                // Cleared on success and failure alike, so the handle is never left blocked.
                acceptingHandles[key] = false
            }
        }
    }
}
