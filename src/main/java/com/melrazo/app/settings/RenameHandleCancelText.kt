/*
 * Draws the fixed Cancel label in the palette's dimmed text colour, with no state or click
 * handling.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun RowScope.RenameHandleCancelText(palette: VaultPalette) {
    Text("Cancel", color = palette.dimText)
}
