/*
 * Wraps the accept flow as a no-argument callback. Each call marks the request busy, clears the
 * current banner, and launches acceptRequest in the given scope, which later resets the busy flag.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.ConnectionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AcceptRequestAction(
  private val busy: SnapshotStateMap<String, Boolean>,
  private val request: ConnectionRequest,
  private val scope: CoroutineScope,
  private val banner: MutableState<Banner?>,
  private val store: ChatStore,
  private val other: String,
  private val onOpenChat: (String) -> Unit,
  private val bannerSeq: MutableState<Int>,
  private val loading: MutableState<Boolean>,
  private val loadFailed: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Set synchronously before the launch, so the busy state shows before the coroutine runs;
    // acceptRequest clears it in its finally block.
    busy[request.id] = true
    banner.value = null
    scope.launch {
      acceptRequest(store, request, other, busy, onOpenChat, bannerSeq, banner, loading, loadFailed)
    }
  }
}
