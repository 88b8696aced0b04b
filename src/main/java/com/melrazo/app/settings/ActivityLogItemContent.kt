/*
 * Renders one activity-log row and a thin divider for a lazy-list index. On delete, it removes the
 * row from the shared items state right away, then asks the store to hide it in a coroutine. If
 * the store reports failure, it reloads every state through refresh.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivityLogItemContent(
    private val items: List<ChatStore.ActivityItem>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val palette: VaultPalette,
    private val itemsState: MutableState<List<ChatStore.ActivityItem>>,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, so the lazy list's count has to come from this same
        // list.
        val item = items[index]
        ActivityRow(item, onDelete = {
            // Drop the row locally first; reload the list if hiding fails.
            itemsState.value =
                itemsState.value.filterNot { x ->
                    x.kind == item.kind && x.item_id == item.item_id
                }
            scope.launch {
                // The row is already gone locally by this point, so a failed hide brings it back
                // only through refresh.
                val ok = store.hideActivityItem(item.kind, item.item_id)
                if (!ok) refresh(store, loadingState, itemsState, errState)
            }
        })
        HorizontalDivider(thickness = 0.5.dp, color = palette.border.copy(alpha = 0.4f))
    }
}
