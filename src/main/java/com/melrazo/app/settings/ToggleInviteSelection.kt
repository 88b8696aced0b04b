package com.melrazo.app.settings

import com.melrazo.app.chat.PhonebookEntry
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Flips the invite selection of a single contact. */
internal class ToggleInviteSelection(
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
    private val row: PhonebookEntry,
) : () -> Unit {
    override fun invoke() {
        val selection: MutableMap<String, Boolean> = inviteSelected
        val e164: String = row.e164
        // A contact missing from the map counts as unselected, so the first toggle stores true.
        val current: Boolean? = inviteSelected.get(row.e164)
        selection.put(
            e164,
            !(current ?: false),
        )
    }
}
