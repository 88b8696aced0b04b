package com.melrazo.app.chat

import android.content.ContentResolver
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Reads the [toSend] attachments, then sends them as one bundle to [cid]. The byte reads run
 * under [Dispatchers.IO]. If the send fails, the staged files, draft and reply are restored
 * wherever the user hasn't already put something new in their place, and the error is shown.
 */
internal suspend fun sendAttachments(
    toSend: List<StagedFile>,
    ctx: Context,
    store: ChatStore,
    cid: String,
    replyId: String?,
    text: String,
    metaPayload: JsonObject?,
    replyMsg: Message?,
    cr: ContentResolver,
    staged: MutableState<List<StagedFile>>,
    draft: MutableState<String>,
    replyTo: MutableState<Message?>,
) {
    // Every readable file is loaded fully into memory before anything is sent.
    val bundle = withContext(Dispatchers.IO) {
        toSend.mapNotNull { pa ->
            // A file that can't be read (null stream or any exception) is dropped on its own
            // instead of aborting the whole send.
            val bytes = try {
                cr.openInputStream(pa.uri)?.use { it.readBytes() }
            } catch (t: Throwable) {
                null
            }
            bytes?.let { ChatStore.PendingAttachment(it, pa.name, pa.mime) }
        }
    }
    // Nothing is sent and no state is restored on this path.
    if (bundle.isEmpty()) {
        android.widget.Toast.makeText(
            ctx, "Couldn't read the attachment(s) — nothing was sent", android.widget.Toast.LENGTH_LONG,
        ).show()
    } else {
        // With three files staged and one unreadable, the toast reports 1 and the other two still
        // go out.
        if (bundle.size < toSend.size) {
            android.widget.Toast.makeText(
                ctx, "Couldn't read ${toSend.size - bundle.size} attachment(s) — sending the rest",
                android.widget.Toast.LENGTH_LONG,
            ).show()
        }
        // An empty caption is sent as no caption.
        val ok =
            store.sendAttachmentsToCid(bundle, cid, replyId, text.ifEmpty { null }, metaPayload)
        if (!ok) {
            // The send was rejected. Restore whatever the user hasn't already changed so the
            // attempt is retryable.
            if (staged.value.isEmpty()) staged.value = toSend
            // A whitespace-only draft counts as empty and is replaced.
            if (draft.value.isBlank()) draft.value = text
            if (replyTo.value == null) replyTo.value = replyMsg
        }
        showLastSendError(store, ctx)
    }
}
