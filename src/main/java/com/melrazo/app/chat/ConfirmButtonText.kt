/*
 * Renders a MessageCardAction's label as button-row text in the tokens' gold colour.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.melrazo.app.ui.theme.VaultTokens

@Composable
internal fun RowScope.ConfirmButtonText(
    confirming: MessageCardAction,
    tokens: VaultTokens,
) {
    // A null label shows as empty text rather than failing.
    Text(
        confirming.label ?: "",
        color = tokens.gold,
    )
}
