/*
 * Draws the gold chevron-left icon used as the back control, with "Back" as its content
 * description for accessibility.
 */
package com.melrazo.app.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun ConnectionRequestsBackIcon(palette: VaultPalette) {
  Icon(
    painterResource(R.drawable.lucide_chevron_left),
    contentDescription = "Back",
    tint = palette.gold
  )
}
