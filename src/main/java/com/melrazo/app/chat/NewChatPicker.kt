/*
 * Shows a bottom sheet for starting a one-to-one chat: the user can filter their contacts by text
 * and tap one to open a conversation, or take one of three action rows to find people another way.
 * The typed query is local Compose state, trimmed and lowercased into the key that filters
 * store.contacts. ChatStore supplies the contacts, the preferred display names and the incoming
 * connection requests that drive the badge. Every choice goes back through the caller's callbacks;
 * this composable only holds the query text and never changes the store. PickerActionRow draws
 * each action entry with either a count pill or a chevron.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.VaultIconTile
import com.melrazo.app.ui.theme.vaultTextFieldColors

// "Start a chat" — choose a contact to open a 1:1 conversation with, plus entry
// points to find friends, search by handle, and review connection requests.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatPicker(
    store: ChatStore,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
    onFindFriends: () -> Unit,
    onSearchByHandle: () -> Unit,
    onConnectionRequests: () -> Unit,
) {
    val p = LocalVaultPalette.current

    // Pull down any connection requests so taps and badges are fresh.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the sheet enters composition.
        // runCatching discards any exception from the refresh, so a failed fetch leaves the
        // current request list in place and the sheet stays open.
        runCatching { store.refreshConnectionRequests() }
    }

    var query by remember { mutableStateOf("") }
    // Normalising once here lets the filter compare lowercase to lowercase; typing " BoB " gives q
    // = "bob", which matches a handle such as "bobby".
    val q = query.trim().lowercase()

    val contacts = store.contacts
    // The result is recomputed only when the contacts value or q changes. A blank q keeps every
    // contact. Otherwise a contact passes if its handle or its name contains q, where the store's
    // display name wins and the contact's own displayName, or an empty string, is the fallback.
    // Example: handle "k9", store name null, displayName "Kim", q "ki" gives a match through the
    // name.
    val filtered = remember(contacts, q) {
        contacts.filter { c ->
            q.isBlank() ||
                c.handle.lowercase().contains(q) ||
                (store.displayName(c.handle) ?: c.displayName.orEmpty()).lowercase().contains(q)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = p.rowBg,
        contentColor = p.primaryText,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
    ) {
        // The cap limits how tall the sheet can grow, and the contact list scrolls inside the
        // remaining space.
        Column(Modifier.fillMaxWidth().heightIn(max = 680.dp)) {
            // Header
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Giving the titles weight 1 pushes the close button to the trailing edge.
                Column(Modifier.weight(1f)) {
                    Text("New chat", color = p.primaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Choose a VAULT contact", color = p.dimText, fontSize = 12.sp)
                }
                VaultIconButton(onClick = onDismiss, contentDescription = "Close") {
                    // Draws the close cross as two diagonals inset 6 pixels from each corner of
                    // the 18 dp canvas. The offsets and stroke width are raw pixels, not dp.
                    Canvas(Modifier.size(18.dp)) {
                        val sw = 2f
                        drawLine(p.secondaryText, Offset(6f, 6f), Offset(size.width - 6f, size.height - 6f), sw, StrokeCap.Round)
                        drawLine(p.secondaryText, Offset(size.width - 6f, 6f), Offset(6f, size.height - 6f), sw, StrokeCap.Round)
                    }
                }
            }

            // Search
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                label = { Text("Search") },
                placeholder = { Text("Search contacts", color = p.dimText) },
                leadingIcon = {
                    Canvas(Modifier.size(14.dp)) {
                        val g = p.dimText
                        // Magnifier glyph: a ring whose radius is 34% of the smaller side, centred
                        // at 45% of width and height, plus a handle running from 70% to 92% along
                        // the diagonal.
                        drawCircle(g, radius = size.minDimension * 0.34f, center = Offset(size.width * 0.45f, size.height * 0.45f), style = Stroke(width = 1.6f))
                        drawLine(g, Offset(size.width * 0.7f, size.height * 0.7f), Offset(size.width * 0.92f, size.height * 0.92f), strokeWidth = 1.6f)
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = vaultTextFieldColors(p.tokens),
            )

            Spacer(Modifier.height(10.dp))

            // Action rows
            PickerActionRow(icon = R.drawable.lucide_user_search, title = "Find someone by @handle", subtitle = "No address-book access needed", onClick = onSearchByHandle)
            // The badge is the number of incoming requests, so with none the row shows a chevron
            // and the general subtitle, and with three it shows a "3" pill and the waiting
            // subtitle.
            PickerActionRow(icon = R.drawable.lucide_inbox, title = "Connection requests", subtitle = if (store.incomingRequests.isNotEmpty()) "Someone is waiting on your answer" else "Requests you've sent and received", badge = store.incomingRequests.size, onClick = onConnectionRequests)
            PickerActionRow(icon = R.drawable.lucide_user_plus, title = "Find friends from your contacts", subtitle = "See who is already on VAULT", onClick = onFindFriends)

            HorizontalDivider(color = p.border)

            // With an empty result, a blank query means there are no contacts at all, while a
            // non-blank query means only that nothing matched.
            if (filtered.isEmpty()) {
                Text(
                    if (q.isBlank()) "No contacts yet. Find friends to start a conversation." else "No contacts match your search.",
                    color = p.dimText, fontSize = 13.sp,
                    modifier = Modifier.padding(20.dp),
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Rows are keyed by handle, so a row keeps its identity as the filter changes.
                    // Lazy list keys must be unique, so every handle in filtered must be distinct.
                    items(filtered.size, key = { filtered[it].handle }) { idx ->
                        val c = filtered[idx]
                        // Rows use only the store's name and fall back to the raw handle when it
                        // is null. The contact's own displayName, which the filter also searches,
                        // is not shown.
                        val name = store.displayName(c.handle)
                        ListItem(
                            modifier = Modifier
                                .clickable { onOpenChat(c.handle) }
                                .semantics { contentDescription = "Chat with ${name ?: c.handle}, ${c.handle}" },
                            headlineContent = {
                                Text(name ?: c.handle, color = p.primaryText, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            },
                            supportingContent = {
                                Text("VAULT Network contact", color = p.dimText, fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace)
                            },
                            leadingContent = {
                                Box {
                                    PersonAvatar(name ?: c.handle, size = 42.dp)
                                }
                            },
                            trailingContent = {
                                Icon(painterResource(R.drawable.lucide_message_circle), contentDescription = null, tint = p.dimText, modifier = Modifier.size(16.dp))
                            },
                        )
                    }
                }
            }
            // Padding on an empty Spacer acts as 8 dp of blank space below the list.
            Spacer(Modifier.padding(bottom = 8.dp))
        }
    }
}

/**
 * Draws one full-width tappable action entry with a gold icon tile, a title over a subtitle, and a
 * trailing count pill or chevron.
 */
@Composable
private fun PickerActionRow(
    icon: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    badge: Int = 0,
) {
    val p = LocalVaultPalette.current
    // clickable comes before padding, so the padding is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VaultIconTile {
            Icon(painterResource(icon), contentDescription = null, tint = p.tokens.gold, modifier = Modifier.size(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = p.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = p.dimText, fontSize = 11.sp)
        }
        // Zero, the default, shows the chevron, and so does any negative count. Only positive
        // values show the numeric pill.
        if (badge > 0) {
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(p.tokens.successPill).padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(badge.toString(), color = p.tokens.success, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Icon(painterResource(R.drawable.lucide_chevron_right), contentDescription = null, tint = p.dimText, modifier = Modifier.size(16.dp))
        }
    }
}
