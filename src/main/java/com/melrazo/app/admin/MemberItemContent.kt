/*
 * Renders one member row in a lazy list, looking the member up by index and mapping MemberCard's
 * callbacks to status updates or a pending delete.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one member row; the delete action only stores the member for confirmation.
internal class MemberItemContent(private val items: List<AdminMember>, private val myHandle: String, private val onUpdate: (String, String) -> Unit, private val confirmDelete: MutableState<AdminMember?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise the list access throws.
        val m = items[index]
        // Case is ignored, so handles "Abc" and "aBC" both mark the row as the current user.
        val isMe = m.handle.equals(myHandle, ignoreCase = true)
        // Two callbacks send "approved" and one "blocked" for m.id; which control each serves
        // follows MemberCard's parameter order.
        MemberCard(m, isMe, { onUpdate(m.id, "approved") }, { onUpdate(m.id, "blocked") },
            { onUpdate(m.id, "approved") }, { confirmDelete.value = m }, Modifier.padding(horizontal = 14.dp))
    }
}
