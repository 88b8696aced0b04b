package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.InviteRow

// Header of the expired section; a click toggles whether the section is open.
@Composable
internal fun LazyItemScope.ExpiredSectionHeaderItem(
  expired: List<InviteRow>,
  openExpired: MutableState<Boolean>
) {
  // The count is the passed list's size, so three rows give "EXPIRED · 3". A click flips the flag,
  // which recomposes this header.
  CollapsibleSectionHeader(
    title = "EXPIRED · ${expired.size}",
    expanded = openExpired.value,
    onClick = { openExpired.value = !openExpired.value },
  )
}
