/*
 * Builds one scrolling list of forward targets, with groups first and then conversations. Each
 * section gets an accent header only when its list is non-empty. A tap sends onPick "g:" plus the
 * group id or "c:" plus the conversation id, and the same prefixes serve as lazy item keys.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette

/**
 * Chat list body for forward picking (groups + DMs).
 */
@Composable
fun ForwardPickerContent(
    store: ChatStore,
    palette: VaultPalette,
    onPick: (String) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        // With no groups, neither the header nor any group row is emitted, so the list starts with
        // conversations.
        if (store.groups.isNotEmpty()) {
            item {
                Text(
                    "Groups",
                    color = palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
            // The prefix keeps a group and a conversation sharing an id distinct, since lazy list
            // keys must be unique across the whole list.
            items(
                store.groups,
                key = { "g:${it.id}" },
            ) { g ->
                val onClick = remember(onPick, g) { { onPick("g:${g.id}") } }
                Text(
                    g.name,
                    color = palette.primaryText,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(vertical = 12.dp),
                )
            }
        }
        if (store.conversations.isNotEmpty()) {
            item {
                Text(
                    "Conversations",
                    color = palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
            // Conversation rows are delegated to ForwardConversationItem, which builds the "c:"
            // target itself.
            items(
                store.conversations,
                key = { "c:${it.id}" },
            ) { c ->
                ForwardConversationItem(summary = c, palette = palette, onPick = onPick)
            }
        }
    }
}
