/*
 * Exposes a reload of the request list as a no-argument callback that launches loadRequests in the
 * given scope, passing the shared loading, failure and banner states.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadRequestsAction(
  private val scope: CoroutineScope,
  private val store: ChatStore,
  private val loading: MutableState<Boolean>,
  private val loadFailed: MutableState<Boolean>,
  private val bannerSeq: MutableState<Int>,
  private val banner: MutableState<Banner?>,
) : () -> Unit {
  override fun invoke() {
    // Returns right away; the load runs in a new coroutine on every call.
    scope.launch { loadRequests(store, loading, loadFailed, bannerSeq, banner) }
  }
}
