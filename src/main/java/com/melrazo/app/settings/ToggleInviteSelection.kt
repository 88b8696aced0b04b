/*
 * Click handler that inverts one contact's flag in the shared selection map, keyed by `e164`.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.PhonebookEntry
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Flips the invite selection of a single contact. */
internal class ToggleInviteSelection(
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
    private val row: PhonebookEntry,
) : () -> Unit {
    override fun invoke() {
        // A missing key counts as false, so the first tap stores true.
        inviteSelected[row.e164] = !(inviteSelected[row.e164] ?: false)
    }
}
