/*
 * Draws the rename button's label in the palette's gold, showing an ellipsis while busy is true
 * and Rename otherwise; reading busy.value here makes the label redraw whenever that flag changes.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun RowScope.RenameHandleButtonText(
    palette: VaultPalette,
    busy: MutableState<Boolean>
) {
    Text(
        text = (if (busy.value) "…" else "Rename"),
        color = palette.gold
    )
}
