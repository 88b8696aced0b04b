/*
 * Index-based wrapper applying a per-row, non-null key function to items[index].
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.InviteRow

class UsedItemKey(
    private val key: (item: InviteRow) -> Any,
    private val items: List<InviteRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
