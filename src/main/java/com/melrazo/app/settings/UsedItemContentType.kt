/*
 * Turns a per-row content-type function into an index-based one via items[index].
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.InviteRow

class UsedItemContentType(
    private val contentType: (item: InviteRow) -> Any?,
    private val items: List<InviteRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
