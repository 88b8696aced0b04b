/*
 * Sends a recorded voice note the same way as a circle: the file is read on the IO dispatcher and
 * deleted, then uploaded as an audio/mp4 attachment of kind voice.
 */
package com.melrazo.app.chat

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendVoice(
    file: File,
    store: ChatStore,
    cid: String,
    replyId: String?,
    duration: Double,
    replyMsg: Message?,
    replyTo: MutableState<Message?>,
) {
    val bytes = withContext(Dispatchers.IO) {
        runCatching { file.readBytes() }.getOrNull()
    }
    file.delete()
    // The threshold here is 200 bytes, so a 150-byte or unreadable recording is discarded without
    // an error.
    if (bytes == null || bytes.size <= 200) return
    val ok = store.sendAttachmentToCid(
        bytes,
        "voice.m4a",
        "audio/mp4",
        cid,
        replyId,
        kind = "voice",
        duration = duration,
    )
    // Restore the reply target if sending failed and nothing else took its place, and tell why.
    if (!ok && replyTo.value == null) replyTo.value = replyMsg
    // Reached only when a send was attempted.
    showLastSendError(store, store.appContext)
}
