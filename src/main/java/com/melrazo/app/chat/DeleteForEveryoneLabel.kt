/*
 * Red text label for the option that deletes a message for everyone, coloured from the palette.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun RowScope.DeleteForEveryoneLabel(p: VaultPalette) {
    Text("Delete for everyone", color = p.red)
}
