/*
 * Draws one chat message row: it takes the message at an index, finds the message it replies to,
 * and hands MessageBubble callbacks that write to caller-owned MutableState holders. Because
 * reply, selection and selection-mode state live in those holders, changes made here recompose the
 * parent. Card sends run on the supplied coroutine scope.
 */
package com.melrazo.app.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

/**
 * Renders one [MessageBubble] row for the chat [LazyColumn], wiring the reply / selection / AI-send
 * callbacks the parent owns.
 */
internal class ChatMessageItemContent(
    private val items: List<Message>,
    private val store: ChatStore,
    private val cid: String,
    private val replyToState: MutableState<Message?>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val selectionModeState: MutableState<Boolean>,
    private val aiProviderHandle: String?,
    private val ctx: Context,
    private val aiCapsModelIdState: MutableState<String?>,
    private val aiCapsState: MutableState<JsonObject?>,
    private val scope: CoroutineScope,
    private val peer: String?,
    private val allMessages: List<Message>,
) {
    /**
     * Being an operator invoke, the instance can be called like a composable lambda. idx must be a
     * valid index into items, and itemScope is not used.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val m = items[idx]
        // The target is looked up in allMessages rather than items, so a reply can resolve even
        // when its target is not in items. The result is null when there is no reply id or no
        // match.
        val repliedTo = m.reply_to_message_id?.let { rid -> allMessages.firstOrNull { it.id == rid } }
        // Toggling adds or removes this id and leaves selection mode once the set becomes empty. A
        // long press restarts selection with only this message.
        MessageBubble(
            msg = m,
            myHandle = store.myHandle,
            cid = cid,
            repliedTo = repliedTo,
            onReply = { replyToState.value = m },
            store = store,
            selectionMode = selectionModeState.value,
            selected = m.id in selectedIdsState.value,
            onToggleSelect = {
                selectedIdsState.value =
                    if (m.id in selectedIdsState.value) selectedIdsState.value - m.id else selectedIdsState.value + m.id
                if (selectedIdsState.value.isEmpty()) selectionModeState.value = false
            },
            onLongPressEnterSelection = {
                selectedIdsState.value = setOf(m.id)
                selectionModeState.value = true
            },
            onSendCard = { cardText ->
                // Sends the card into this chat: by cid when there is no peer, otherwise directly to
                // the peer. Yields whether the send succeeded.
                val carrier = buildSendMeta(aiProviderHandle, ctx, aiCapsModelIdState, aiCapsState)
                scope.async {
                    // The meta carrier built above is passed only on the cid path. The peer send
                    // does not receive it.
                    if (peer == null) store.sendToCid(cardText, cid, meta = carrier)
                    else store.send(cardText, peer)
                }.await()
            },
        )
    }
}
