/*
 * Keeps a palette so the cancel icon can be invoked later like a composable lambda that takes no
 * arguments.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

/**
 * Reply-banner cancel-reply icon, drawn in the palette's dim text color.
 */
internal class ReplyCancelIcon(private val palette: VaultPalette) {
    @Composable operator fun invoke() {
        // The content description comes from string resources, so accessibility services announce
        // the cancel-reply action in the user's locale.
        Icon(painterResource(R.drawable.lucide_circle_x), stringResource(R.string.action_cancel_reply), tint = palette.dimText)
    }
}
