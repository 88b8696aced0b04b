/*
 * Draws a gold info icon for a group's details, with a fixed English content description read by
 * accessibility services.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun GroupInfoIcon(palette: VaultPalette) {
    Icon(
        painterResource(R.drawable.lucide_info),
        "Group info",
        tint = palette.gold,
    )
}
