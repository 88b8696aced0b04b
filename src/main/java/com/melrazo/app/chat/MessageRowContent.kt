package com.melrazo.app.chat

import androidx.compose.runtime.Composer

class MessageRowContent(
    val m: Message,
    val senderName: String,
    val textColor: String,
    val repliedMsg: Message,
    val onReplyClick: () -> Unit,
    val store: ChatStore,
    val isOwn: Boolean,
    val isSelected: Boolean,
    val onTap: () -> Unit,
    val onLongPress: () -> Unit,
    val content: (Composer?, Int?) -> Unit,
    val changedMask: Int,
    val dirtyMask: Int,
    val defaultMask: Int,
) : (Composer?, Int?) -> Unit {
    /**
     * Forwards to messageRow. The captured changed, dirty and default masks pass through
     * unchanged, followed by the composer and flag this is invoked with.
     */
    override fun invoke(composer: Composer?, changed: Int?) {
        ChatScreenKt.messageRow(m, senderName, textColor, repliedMsg,
            onReplyClick, store, isOwn, isSelected,
            onTap, onLongPress, content, changedMask,
            dirtyMask, defaultMask, composer, changed)
    }
}
