/*
 * Renders a tappable lazy list row that selects or deselects every contact in the filtered list at
 * once. It reads and writes the shared selection map, keyed by each contact's `e164`. The row also
 * shows the visible count and the total number of selected entries. Each recomposition derives
 * `allSelected` from the map, and that value drives the toggle direction, the icon and the label.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.PhonebookEntry
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

/** Row that selects or deselects every invitable contact and shows how many are selected. */
internal class SelectAllRow(
    private val filteredInvitable: List<PhonebookEntry>,
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // `all` is true on an empty list, so with no contacts the row shows a checked icon and
        // "Deselect all (0)", and tapping changes nothing.
        val allSelected: Boolean = filteredInvitable.all { inviteSelected[it.e164] == true }
        // Toggles every visible contact at once: all off when all are selected, otherwise all on.
        val toggleAll: () -> Unit =
            remember(allSelected, filteredInvitable) {
                {
                    if (allSelected) {
                        for (contact in filteredInvitable) {
                            inviteSelected[contact.e164] = false
                        }
                    } else {
                        for (contact in filteredInvitable) {
                            inviteSelected[contact.e164] = true
                        }
                    }
                }
            }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = toggleAll)
                    .padding(
                        horizontal = 4.dp,
                        vertical = 6.dp,
                    ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter =
                    painterResource(
                        if (allSelected) R.drawable.lucide_circle_check else R.drawable.lucide_circle,
                    ),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = palette.gold,
            )
            Text(
                text = if (allSelected) "Deselect all (${filteredInvitable.size})" else "Select all (${filteredInvitable.size})",
                color = palette.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes the leftover width, which pushes the selected count to the
            // right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            // This counts every true entry in the map, including contacts hidden by the filter.
            // For example, 5 visible contacts all selected plus 2 hidden ones show "Deselect all
            // (5)" and "7 selected".
            val selectedCount: Int = inviteSelected.count { it.value }
            // The count text is left out entirely when nothing is selected.
            if (selectedCount > 0) {
                Text(
                    text = "$selectedCount selected",
                    color = palette.dimText,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
