/*
 * Draws the gold phone icon for calling a group, with a fixed English content description for
 * accessibility services.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun CallGroupIcon(palette: VaultPalette) {
    Icon(
        painterResource(R.drawable.lucide_phone),
        "Call group",
        tint = palette.gold,
    )
}
