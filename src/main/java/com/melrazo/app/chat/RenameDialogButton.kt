package com.melrazo.app.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melrazo.app.ui.theme.VaultPalette

/**
 * Dismiss button for the rename dialog. Tapping it only hides the dialog by setting showRename to
 * false; the label is the Cancel label.
 */
private class RenameDialogButton(
    private val showRename: MutableState<Boolean>,
    private val palette: VaultPalette,
) {
    @Composable
    operator fun invoke() {
        // The dismiss callback is created once and reused across recompositions.
        val onDismiss = remember { { showRename.value = false } }
        TextButton(onDismiss) { CancelLabel(palette)(this) }
    }
}
