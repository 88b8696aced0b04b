/*
 * Draws the gold microphone icon for recording a voice message; the content description is a fixed
 * English string, not a string resource.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun RecordVoiceIcon(palette: VaultPalette) {
    Icon(
        painterResource(R.drawable.lucide_mic),
        "Record voice message",
        tint = palette.gold,
    )
}
