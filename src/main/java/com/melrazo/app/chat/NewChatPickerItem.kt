/*
 * Renders one entry of a new-chat contact list inside a lazy list: a circular initial avatar, the
 * contact's name and handle, and a presence dot, followed by a divider. The class is built once
 * with the contact list, the store, the click callback and the palette. Each invoke call draws the
 * contact at the given index, and tapping the row hands that contact to onOpenChat.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.ui.theme.VaultPalette

class NewChatPickerItem(
    private val items: List<Contact>,
    private val store: ChatStore,
    private val onOpenChat: (Contact) -> Unit,
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val contact = items[index]
        // A name from the store wins over the contact's own displayName, so name is null only when
        // neither source has one.
        val local = store.displayName(contact.handle)
        val name = local ?: contact.displayName

        // The weighted middle column takes the leftover width, so a long name is cut with an
        // ellipsis instead of pushing the dot out. The dot is coloured as a success only when
        // status is exactly "online".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenChat(contact) }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(palette.tokens.gold.copy(alpha = 0.17f)),
                contentAlignment = Alignment.Center,
            ) {
                // Falls back to the handle when there is no name, and to "?" when the chosen
                // string is empty. For example, a name "dana" shows "D".
                Text(
                    (name ?: contact.handle).firstOrNull()?.uppercase() ?: "?",
                    color = palette.tokens.gold,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Name + handle
            Column(modifier = Modifier.weight(1f)) {
                // Without a name, "@handle" becomes the main line.
                Text(
                    name ?: "@${contact.handle}",
                    color = palette.primaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The handle line is skipped in that case so it is not shown twice.
                if (name != null) Text(
                    "@${contact.handle}",
                    color = palette.dimText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Presence dot
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (contact.status == "online") palette.tokens.success
                        else palette.dimText.copy(alpha = 0.45f)
                    ),
            )
        }

        // A divider is drawn under every row, including the last one.
        HorizontalDivider(
            color = palette.border.copy(alpha = 0.65f),
        )
    }
}
