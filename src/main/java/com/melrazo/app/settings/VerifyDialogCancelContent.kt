/*
 * Renders a fixed "Cancel" label in the palette's dim text color, as a RowScope extension for a
 * button's row content.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrazo.app.ui.theme.VaultPalette

/** Cancel button content for the verify dialog. */
internal class VerifyDialogCancelContent(private val palette: VaultPalette) {
    @Composable
    fun RowScope.Content() {
        Text("Cancel", color = palette.dimText)
    }
}
