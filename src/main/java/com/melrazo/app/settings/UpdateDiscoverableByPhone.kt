/*
 * Passes the discoverable-by-phone flag straight to the chat store's setter.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.ChatStore

internal suspend fun updateDiscoverableByPhone(
    chat: ChatStore,
    v: Boolean
) {
    chat.setDiscoverableByPhone(v)
}
