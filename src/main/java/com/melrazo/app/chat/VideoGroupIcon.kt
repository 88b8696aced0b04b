/*
 * Draws the same gold video drawable as the one-to-one video call icon, but with a fixed group
 * content description.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun VideoGroupIcon(palette: VaultPalette) {
    Icon(
        painterResource(R.drawable.lucide_video),
        "Video call group",
        tint = palette.gold,
    )
}
