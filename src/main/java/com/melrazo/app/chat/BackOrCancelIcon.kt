/*
 * Shows a gold X while selection mode is on and a gold back chevron otherwise.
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
fun BackOrCancelIcon(
    palette: VaultPalette,
    selectionMode: MutableState<Boolean>,
) {
    // Reading selectionMode.value here makes the icon recompose when the flag flips, and the
    // content description switches with it: a fixed English string for cancel, a localized
    // resource for back.
    Icon(
        if (selectionMode.value) {
            painterResource(R.drawable.lucide_x)
        } else {
            painterResource(R.drawable.lucide_chevron_left)
        },
        if (selectionMode.value) "Cancel selection" else stringResource(R.string.action_back),
        tint = palette.gold,
    )
}
