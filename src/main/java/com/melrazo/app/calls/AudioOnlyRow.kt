/*
 * Builds one grid cell line that names each audio-only participant, resolving every id through the
 * ChatStore's display-name lookup and drawing it small in the palette's dim text colour.
 */
package com.melrazo.app.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.VaultPalette

/**
 * Centered "On audio: Alice, Bob" label listing the audio-only participants
 * by display name, falling back to "@id" when no display name is known.
 */
@Composable
internal fun LazyGridItemScope.AudioOnlyRow(
    audioOnly: List<String>,
    store: ChatStore,
    palette: VaultPalette,
) {
    // The Row fills the full width, so centering its contents puts the label in the middle of the
    // grid cell rather than at its start.
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "On audio: " + audioOnly.joinToString(", ") {
                // For ids ["a", "b"] where only "a" resolves to "Ann", this yields "On audio: Ann,
                // @b"; an empty list leaves just "On audio: ".
                store.displayName(it) ?: "@$it"
            },
            color = palette.dimText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
