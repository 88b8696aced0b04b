package com.melrazo.app.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

import com.melrazo.app.ui.theme.VaultPalette

/**
 * Dismiss button for the rename dialog. Tapping it only hides the dialog by setting showRename to
 * false; the label comes from RenameButtonLabel.
 */
private class RenameDialogButton(
    private val showRename: MutableState<Boolean>,
    private val palette: VaultPalette,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the low two bits read exactly 2 and the composer allows skipping;
        // otherwise the button is emitted again.
        if (((changed and 3) == 2) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1328725588, changed, -1, "com.melrazo.app.chat.GroupInfoScreen.<anonymous> (GroupInfoScreen.kt:187)")
        }
        composer.startReplaceGroup(-1126990363)
        // The dismiss callback is created once and reused across recompositions.
        var onDismiss = composer.rememberedValue()
        // Empty means nothing is stored yet, so later passes keep the same lambda instance.
        if (onDismiss == Composer.Companion.Empty) {
            onDismiss = { showRename.value = false }
            composer.updateRememberedValue(onDismiss)
        }
        composer.endReplaceGroup()
        TextButton(
            onDismiss as () -> Unit,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            rememberComposableLambda(-2018091465, true, RenameButtonLabel(palette), composer, 54),
            composer,
            805306374,
            510,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
