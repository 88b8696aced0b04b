package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.InviteRow

// Header of the revoked section; a click toggles whether the section is open.
@Composable
internal fun LazyItemScope.RevokedSectionHeaderItem(
  revoked: List<InviteRow>,
  openRevoked: MutableState<Boolean>
) {
  // The count is the passed list's size, so two rows give "REVOKED · 2". A click flips the flag,
  // which recomposes this header.
  CollapsibleSectionHeader(
    title = "REVOKED · ${revoked.size}",
    expanded = openRevoked.value,
    onClick = { openRevoked.value = !openRevoked.value },
  )
}
