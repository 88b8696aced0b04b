/*
 * Accepts a connection request through the store, reports the outcome in a banner, clears the
 * request's busy flag, reloads the request list, and only then opens the chat with the other user
 * if the accept succeeded.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.ConnectionRequest
import com.melrazo.app.net.uiMessage

suspend fun acceptRequest(
  store: ChatStore,
  request: ConnectionRequest,
  other: String,
  busy: SnapshotStateMap<String, Boolean>,
  onOpenChat: (String) -> Unit,
  bannerSeq: MutableState<Int>,
  banner: MutableState<Banner?>,
  loading: MutableState<Boolean>,
  loadFailed: MutableState<Boolean>,
) {
  // Set only after both the accept call and the success banner have finished, so any throw leaves
  // it false.
  var opened = false
  try {
    store.acceptConnection(request.id)
    // With no display name and other as "ana", the banner reads "You're connected with @ana."
    showBanner(
      bannerSeq,
      banner,
      "You're connected with ${request.otherDisplayName ?: "@$other"}.",
      error = false
    )
    opened = true
  } catch (e: Throwable) {
    showBanner(bannerSeq, banner, uiMessage(e, "Couldn't accept that request. Please try again."), error = true)
  } finally {
    // In finally, so the busy flag is cleared on success and on failure alike.
    busy[request.id] = false
  }
  // Runs after either outcome, so the list refreshes even when accepting failed.
  loadRequests(store, loading, loadFailed, bannerSeq, banner, false, true)
  // The chat is only opened once the request was accepted successfully.
  if (opened) onOpenChat(other)
}
