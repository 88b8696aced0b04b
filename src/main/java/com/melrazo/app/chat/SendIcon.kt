/*
 * Draws the send icon, dimmed while there is nothing to send and gold once the draft or staged
 * files hold content.
 */
package com.melrazo.app.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.melrazo.app.R
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun SendIcon(palette: VaultPalette, draft: MutableState<String>, staged: MutableState<List<StagedFile>>) {
    // A draft that is only whitespace counts as blank, so it keeps the icon dimmed unless files
    // are staged.
    Icon(
        painterResource(R.drawable.lucide_send),
        stringResource(R.string.action_send),
        tint = if (draft.value.isBlank() && staged.value.isEmpty()) palette.dimText else palette.gold,
    )
}
