/*
 * Draws the gold phone icon for calling one peer; its content description puts the peer string
 * after an @ sign.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun CallIcon(
    peer: String,
    palette: VaultPalette,
) {
    Icon(
        painterResource(R.drawable.lucide_phone),
        "Call @$peer",
        tint = palette.gold,
    )
}
