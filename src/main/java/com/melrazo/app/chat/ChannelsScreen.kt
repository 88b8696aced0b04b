package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultBackdrop

/**
 * The Channels tab: the channels the member can read, pinned ones first, or a notice when there are
 * none. [onOpen] is called with the tapped channel.
 */
@Composable
fun ChannelsScreen(chat: ChatStore, onOpen: (Channel) -> Unit) {
    val palette = LocalVaultPalette.current
    // A failed refresh keeps the channels already held; the tab shows them or the empty notice.
    LaunchedEffect(Unit) { runCatching { chat.refreshChannels() } }
    if (chat.channels.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(R.string.channels_empty_title),
                color = palette.gold,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
            Text(stringResource(R.string.channels_empty_body), color = palette.dimText, fontSize = 13.sp)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The sort is stable, so pinned and unpinned channels each keep the backend's order.
        items(chat.channels.sortedByDescending { it.pinned == true }, key = { it.handle }) { channel ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(channel) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        channel.name,
                        color = palette.primaryText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    channel.description?.let { Text(it, color = palette.dimText, fontSize = 12.sp, maxLines = 1) }
                }
                if (channel.pinned == true) {
                    Text(stringResource(R.string.channel_pinned_badge), color = palette.gold, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * One channel's posts, oldest first, under a bar with its name. Members read them and do not write,
 * so there is no composer. [onBack] returns to the Channels tab.
 */
@Composable
fun ChannelView(chat: ChatStore, channel: Channel, onBack: () -> Unit) {
    val palette = LocalVaultPalette.current
    // Posts live in the store under "channel:<handle>", the thread loadChannelPosts fills.
    LaunchedEffect(channel.handle) { runCatching { chat.loadChannelPosts(channel) } }
    Column(Modifier.fillMaxSize().vaultBackdrop(palette.tokens)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
            }
            Text(channel.name, color = palette.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(chat.messagesByCid["channel:${channel.handle}"].orEmpty(), key = { it.id }) { post ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(post.text.orEmpty(), color = palette.primaryText, fontSize = 15.sp)
                    Text(formatTimeShort(post.created_at), color = palette.dimText, fontSize = 10.sp)
                }
            }
        }
    }
}
