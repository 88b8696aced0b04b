/*
 * Draws the lazy-list row at a given index from a contact list, with selection read from a shared
 * snapshot map keyed by the contact's e164 value.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.PhonebookEntry
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ContactItemContent(
    private val items: List<PhonebookEntry>,
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        // A missing map key counts as unselected; the click handler is remembered per contact, so
        // recompositions with the same contact reuse it.
        ContactInviteRow(
            name = contact.displayName,
            subtitle = contact.e164,
            selected = inviteSelected[contact.e164] == true,
            onClick = remember(contact) { ToggleInviteSelection(inviteSelected = inviteSelected, row = contact) },
        )
    }
}
