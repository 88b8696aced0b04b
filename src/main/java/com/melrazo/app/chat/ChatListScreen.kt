package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import kotlinx.coroutines.launch

/**
 * The Chats tab: the pinned concierge, then every visible conversation and group, pinned ones on
 * top and the rest newest first; groups without messages yet follow.
 *
 * [onOpen] opens a 1:1 chat with a handle, [onOpenConcierge] the concierge, [onOpenAgent] an AI
 * agent's chat (its handle and name), [onOpenGroup] a group; [onFindFriends] is offered while the
 * list is empty.
 */
@Composable
fun ChatListScreen(
    chat: ChatStore,
    onOpen: (String) -> Unit,
    onOpenConcierge: () -> Unit,
    onOpenAgent: (String, String) -> Unit,
    onOpenGroup: (GroupSummary) -> Unit,
    onFindFriends: () -> Unit,
) {
    val palette = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    // Hidden conversations belong to the secret chats and stay out of this list.
    val conversations = chat.conversations
        .filter { !it.hidden }
        .sortedWith(ThenByNewestComparator(PinnedDescendingComparator()))
    // Groups with no conversation yet (a hidden one still counts) follow by their last change.
    val quietGroups = chat.groups
        .filter { g -> chat.conversations.none { it.id == ConversationID.group(g.id) } }
        .sortedByDescending { isoInstant(it.updated_at) }

    LazyColumn(Modifier.fillMaxSize()) {
        item(key = "concierge") {
            ChatRow(
                stringResource(R.string.pinned_concierge),
                stringResource(R.string.pinned_concierge_subtitle),
                null,
                0,
                onOpenConcierge,
            )
        }
        items(conversations, key = { it.id }) { c ->
            val group = if (c.isGroup) chat.groups.firstOrNull { ConversationID.group(it.id) == c.id } else null
            val title = group?.name ?: c.groupName ?: chat.displayName(c.other) ?: "@${c.other}"
            val last = c.lastMessage
            val preview = (if (c.lastFromOther) "" else "You: ") +
                if (last.isDeleted) "Message deleted" else last.text ?: last.ciphertext.orEmpty()
            ChatRow(title, preview, formatTimeShort(last.created_at), chat.unreadByCid[c.id] ?: 0) {
                when {
                    group != null -> onOpenGroup(group)
                    // A group not loaded yet opens once the group list has it.
                    c.isGroup -> scope.launch {
                        chat.refreshGroups()
                        chat.groups.firstOrNull { ConversationID.group(it.id) == c.id }?.let(onOpenGroup)
                    }
                    E2ESession.isHumanConversation(c.id) -> onOpen(c.other)
                    else -> onOpenAgent(c.other, chat.displayName(c.other) ?: c.other)
                }
            }
        }
        items(quietGroups, key = { it.id }) { g ->
            ChatRow(g.name, "${g.member_count} members", null, 0) { onOpenGroup(g) }
        }
        if (conversations.isEmpty() && quietGroups.isEmpty()) {
            item(key = "empty") {
                Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No chats yet", color = palette.dimText, fontSize = 14.sp)
                    Spacer(Modifier.padding(top = 12.dp))
                    VaultButton("Find friends", onFindFriends)
                }
            }
        }
    }
}

/** One row of the list: avatar, title, one line of preview, and the time and unread badge when there are any. */
@Composable
private fun ChatRow(title: String, preview: String, time: String?, unread: Long, onClick: () -> Unit) {
    val palette = LocalVaultPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(title, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = palette.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(preview, color = palette.dimText, fontSize = 13.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            time?.let { Text(it, color = palette.dimText, fontSize = 11.sp) }
            if (unread > 0) {
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.gold)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text("$unread", color = palette.tokens.textOnGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
