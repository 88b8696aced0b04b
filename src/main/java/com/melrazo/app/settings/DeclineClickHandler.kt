/*
 * Declines one incoming connection request when invoked. It marks the request busy and clears the
 * banner, then, in a coroutine, asks the store to reject it, posts a success or error banner,
 * clears the busy flag and reloads the request list.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.ConnectionRequest
import com.melrazo.app.net.uiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that declines an incoming connection request, shows the outcome in the banner
 *  and reloads the request list. */
internal class DeclineClickHandler(
    private val busy: SnapshotStateMap<String, Boolean>,
    private val request: ConnectionRequest,
    private val scope: CoroutineScope,
    private val bannerState: MutableState<Banner?>,
    private val store: ChatStore,
    private val bannerSeqState: MutableState<Int>,
    private val loadingState: MutableState<Boolean>,
    private val loadFailedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set synchronously, before the coroutine starts, so the request is marked
        // busy on the same click.
        busy[request.id] = true
        bannerState.value = null
        scope.launch {
            try {
                store.rejectConnection(request.id)
                showBanner(bannerSeqState, bannerState, "Request declined.", false)
            } catch (e: Throwable) {
                showBanner(
                    bannerSeqState,
                    bannerState,
                    uiMessage(e, "Couldn't decline that request. Please try again."),
                    true,
                )
            } finally {
                // Clearing in finally resets the flag whether rejecting succeeded or threw.
                busy[request.id] = false
            }
            // This sits outside the try, so the list reloads after either outcome.
            loadRequests(store, loadingState, loadFailedState, bannerSeqState, bannerState, false, true)
        }
    }
}
