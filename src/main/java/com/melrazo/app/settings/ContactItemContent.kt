package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ContactItemContent(
    private val items: List<PhonebookContact>,
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        ContactInviteRow(
            displayName = contact.displayName,
            e164 = contact.e164,
            selected = inviteSelected[contact.e164] == true,
            onToggle = remember(contact) { InviteContactClick(contact = contact, inviteSelected = inviteSelected) },
        )
    }
}
