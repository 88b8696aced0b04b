/*
 * Reloads the requests for a retry, forwarding the shared states to loadRequests without the two
 * extra flags acceptRequest passes.
 */
package com.melrazo.app.settings

import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore

suspend fun reloadRequestsFromRetry(
  store: ChatStore,
  loading: MutableState<Boolean>,
  loadFailed: MutableState<Boolean>,
  bannerSeq: MutableState<Int>,
  banner: MutableState<Banner?>,
) {
  loadRequests(store, loading, loadFailed, bannerSeq, banner)
}
