/*
 * Turns a per-item content-type function into an index-based one by looking each index up in
 * items.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.ChatStore

internal class ItemContentType(
    private val items: List<ChatStore.ActivityItem>,
    private val contentType: (ChatStore.ActivityItem) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
