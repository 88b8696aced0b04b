/*
 * Draws a gold left-chevron icon with the accessibility label "Back", taking its tint from the
 * given palette.
 */
package com.melrazo.app.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun FindFriendsBackIcon(palette: VaultPalette) {
    Icon(
        painterResource(R.drawable.lucide_chevron_left),
        contentDescription = "Back",
        tint = palette.gold,
    )
}
