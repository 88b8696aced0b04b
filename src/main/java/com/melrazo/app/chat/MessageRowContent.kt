package com.melrazo.app.chat

import androidx.compose.runtime.Composer

class MessageRowContent(
    val `$m`: Message,
    val `$senderName`: String,
    val `$textColor`: String,
    val `$repliedMsg`: Message,
    val `$onReplyClick`: () -> Unit,
    val `$store`: ChatStore,
    val `$isOwn`: Boolean,
    val `$isSelected`: Boolean,
    val `$onTap`: () -> Unit,
    val `$onLongPress`: () -> Unit,
    val `$content`: Function2<Composer?, Int?, Unit>,
    val `$$changed`: Int,
    val `$$dirty`: Int,
    val `$$default`: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Forwards to messageRow. The captured $$changed, $$dirty and $$default values pass through
     * unchanged, followed by the composer and flag this is invoked with.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        ChatScreenKt.`messageRow`(`$m`, `$senderName`, `$textColor`, `$repliedMsg`,
            `$onReplyClick`, `$store`, `$isOwn`, `$isSelected`,
            `$onTap`, `$onLongPress`, `$content`, `$$changed`,
            `$$dirty`, `$$default`, p1, p2)
    }
}
