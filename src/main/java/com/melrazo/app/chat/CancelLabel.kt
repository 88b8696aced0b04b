package com.melrazo.app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.melrazo.app.ui.theme.VaultPalette

/**
 * Label for a Cancel button, drawn in the palette's dim text colour.
 */
private class CancelLabel(
    private val palette: VaultPalette,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Skips only when the bits under 0x11 read exactly 0x10 and the composer allows skipping;
        // any other state emits the Text again.
        if (((changed and 0x11) == 0x10) && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1246874578, changed, -1, "com.melrazo.app.chat.GroupInfoScreen.<anonymous>.<anonymous> (GroupInfoScreen.kt:256)")
        }
        Text(
            "Cancel",
            null,
            palette.dimText,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            6,
            0,
            131066,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
