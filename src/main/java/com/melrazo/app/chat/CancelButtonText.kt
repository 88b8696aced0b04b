/*
 * Renders a fixed "Cancel" label inside a button row, coloured with the theme tokens' text2 value.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.melrazo.app.ui.theme.VaultTokens

@Composable
internal fun RowScope.CancelButtonText(
    tokens: VaultTokens,
) {
    Text("Cancel", color = tokens.text2)
}
