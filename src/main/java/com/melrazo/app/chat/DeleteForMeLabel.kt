/*
 * Red text label for the option that deletes a message only for the current user.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun RowScope.DeleteForMeLabel(p: VaultPalette) {
    Text("Delete for me", color = p.red)
}
