/*
 * Shows one conversation as a full-width tappable row prefixed with "@", and a tap hands the
 * caller a "c:"-prefixed conversation id.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun ForwardConversationItem(
    summary: ConversationSummary,
    palette: VaultPalette,
    onPick: (String) -> Unit,
) {
    // Keyed on the callback and summary so the lambda is rebuilt only when either changes; a
    // summary with id 42 sends "c:42".
    val onClick = remember(onPick, summary) { { onPick("c:${summary.id}") } }
    Text(
        "@${summary.other}",
        color = palette.primaryText,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    )
}
