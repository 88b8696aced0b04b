/*
 * Draws the circle-pause drawable as an icon labelled "Stop" for accessibility, tinted with the
 * palette's gold.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun VoiceRecordingStopIcon(palette: VaultPalette) {
    Icon(painterResource(R.drawable.lucide_circle_pause), contentDescription = "Stop", tint = palette.gold)
}
