/*
 * Draws one group member as a row with a thin divider under it. The admin check decides canManage,
 * and the row's click is wired to removeMember for that member.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.melrazo.app.ui.theme.VaultPalette

import kotlinx.coroutines.CoroutineScope

class MemberItemContent(
    private val items: List<GroupMember>,
    private val iAmAdmin: Boolean,
    private val store: ChatStore,
    private val scope: CoroutineScope,
    private val group: GroupSummary,
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope?, index: Int) {
        val member = items[index]
        // Admins may act on every member except themselves.
        val canManage = iAmAdmin && !member.member_handle.equals(store.myHandle, ignoreCase = true)
        // The click lambda is rebuilt only when scope, store, group or member changes, so the row
        // keeps the same callback across recompositions.
        val onClick = remember(scope, store, group, member) { { removeMember(scope, store, group, member) } }
        MemberRow(member, canManage, onClick)
        // The half-dp divider follows every row, the last one included.
        HorizontalDivider(thickness = 0.5.dp, color = palette.border)
    }
}
