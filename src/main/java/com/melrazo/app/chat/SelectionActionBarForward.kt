/*
 * Draws the Forward label of the selection action bar row.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun RowScope.SelectionActionBarForward(
    count: Int,
    palette: VaultPalette
) {
    // Gold only when count is positive; zero or a negative count shows it dimmed.
    Text("Forward", color = if (count > 0) palette.gold else palette.dimText)
}
