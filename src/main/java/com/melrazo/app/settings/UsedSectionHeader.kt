/*
 * Draws the collapsible header for used invites, with their count in the title, and flips the
 * shared openUsed flag on click. The click lambda is remembered once, but it reads openUsed on
 * every click, so each toggle uses the current value.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.melrazo.app.R
import com.melrazo.app.chat.InviteRow

@Composable
internal fun LazyItemScope.UsedSectionHeader(
    used: List<InviteRow>,
    openUsed: MutableState<Boolean>,
) {
    CollapsibleSectionHeader(
        title = stringResource(R.string.invites_section_used, used.size),
        expanded = openUsed.value,
        onClick = remember { { openUsed.value = !openUsed.value } },
    )
}
