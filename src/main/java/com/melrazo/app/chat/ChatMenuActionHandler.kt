/*
 * Wraps the chat menu action as a no-argument function value. Invoking it passes the captured
 * context, coroutine scope, state holders, store, title and peer id to onChatMenuAction.
 */
package com.melrazo.app.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ChatMenuActionHandler(
    val ctx: Context,
    val scope: CoroutineScope,
    val menuOpen: MutableState<*>,
    val pendingMsgDelete: MutableState<*>,
    val selected: MutableState<*>,
    val chatId: String,
    val showDisappearingDialog: MutableState<*>,
    val showMediaSheet: MutableState<*>,
    val store: ChatStore,
    val title: String,
    val peerId: String,
) : () -> Unit {
    override fun invoke() {
        ChatScreenKt.onChatMenuAction(ctx, scope, menuOpen, pendingMsgDelete,
            selected, chatId, showDisappearingDialog, showMediaSheet,
            store, title, peerId)
    }
}
