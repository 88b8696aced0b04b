/*
 * Packages the chat list's inputs as one function value taking a LazyListScope. The constructor
 * captures the chat identity, palette, store, draft, message list and several MutableState
 * holders, and invoke hands them all to buildChatItems together with the scope it receives.
 */
package com.melrazo.app.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope

class ChatItemsBuilder(
    val chatId: String,
    val isGroup: Boolean,
    val members: List<*>,
    val p: VaultPalette,
    val store: ChatStore,
    val draft: String,
    val replyTo: MutableState<*>,
    val selected: MutableState<*>,
    val pendingMsgDelete: MutableState<*>,
    val title: String,
    val ctx: Context,
    val menuOpen: MutableState<*>,
    val showDisappearingDialog: MutableState<*>,
    val scope: CoroutineScope,
    val messages: List<*>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The argument order must match buildChatItems exactly; the list scope always goes last.
        ChatScreenKt.buildChatItems(chatId, isGroup, members, p,
            store, draft, replyTo, selected,
            pendingMsgDelete, title, ctx, menuOpen,
            showDisappearingDialog, scope, messages, listScope)
    }
}
