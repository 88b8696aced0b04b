/*
 * Does the same index lookup for keys, so an index outside items throws.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.ChatStore

internal class ItemKey(
    private val items: List<ChatStore.ActivityItem>,
    private val key: (ChatStore.ActivityItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
