/*
 * Shows a dimmed "Cancel" text in the palette's dimText color, so buttons can use it as their
 * label.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.melrazo.app.ui.theme.VaultPalette

internal class CancelLabel(
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Cancel", color = palette.dimText)
    }
}
