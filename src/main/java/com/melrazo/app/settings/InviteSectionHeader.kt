/*
 * Renders the empty state of the invite section as a lazy list item. It shows a section header
 * whose count is fixed at zero, followed by a small dimmed note styled from the palette given at
 * construction.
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

/** Invite section shown when no phone-book contact is left to invite. */
internal class InviteSectionHeader(
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        SectionHeader("INVITE TO VAULT — 0")
        // The 4 dp top padding separates the note from the header above it.
        Text(
            text = "Every phone-book contact already has a VAULT account.",
            modifier = Modifier.padding(top = 4.dp),
            color = palette.dimText,
            fontSize = 12.sp,
        )
    }
}
