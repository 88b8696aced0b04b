/*
 * Draws the back-navigation chevron, tinted with the palette's gold and labelled "Back" so screen
 * readers announce its purpose.
 */
package com.melrazo.app.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun BackIconContent(palette: VaultPalette) {
    Icon(painter = painterResource(id = R.drawable.lucide_chevron_left),
        contentDescription = "Back", tint = palette.gold)
}
