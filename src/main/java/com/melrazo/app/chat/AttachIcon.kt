/*
 * Draws the paperclip icon for attaching files, tinted in the palette's gold.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun AttachIcon(palette: VaultPalette) {
    // The "Attach" text is the icon's accessibility label.
    Icon(painterResource(R.drawable.lucide_paperclip), "Attach", tint = palette.gold)
}
