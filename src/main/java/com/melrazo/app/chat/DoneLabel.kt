/*
 * Draws the fixed word "Done" as 14sp semibold text in the palette's gold colour; the palette is
 * its only input.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette

private class DoneLabel(
    private val palette: VaultPalette
) {
    @Composable
    operator fun invoke() {
        Text("Done",
            color = palette.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
