/*
 * Looks up a video attachment's URL from the store and writes it into the state.
 */
package com.melrazo.app.chat

import androidx.compose.runtime.MutableState

suspend fun loadVideoBubbleUrl(
    store: ChatStore,
    path: String,
    urlState: MutableState<String?>
) {
    urlState.value = store.attachmentUrl(path)
}
