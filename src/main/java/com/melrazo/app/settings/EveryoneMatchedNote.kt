/*
 * Renders the ON VAULT section's empty state as a lazy-list item: a header showing zero matches,
 * then a small dimmed explanatory note.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun LazyItemScope.EveryoneMatchedNote(palette: VaultPalette) {
    // Count is hard-coded to zero, unlike OnVaultHeader, which shows the list size.
    SectionHeader("ON VAULT — 0")
    Text(
        "Everyone we matched is already in your circle. New VAULT users " +
                "in your phone book will show up here automatically.",
        modifier = Modifier.padding(bottom = 12.dp),
        color = palette.dimText,
        fontSize = 12.sp,
    )
}
