/*
 * Click handler that opens a chat by passing the row's handle unchanged.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.HandleMatchRow

internal class OpenChatClick(private val onOpenChat: (String) -> Unit, private val row: HandleMatchRow) : (() -> Unit) {
    override fun invoke() {
        onOpenChat(row.handle)
    }
}
