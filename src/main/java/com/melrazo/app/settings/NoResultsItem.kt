/*
 * Renders the empty-result message for the handle search as a lazy list item. It shows a bold
 * title and a dim explanation that quotes the query after it passes through
 * ChatStore.normalizedHandle. The column is a polite live region, so screen readers announce it
 * when it appears.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun LazyItemScope.NoResultsItem(
    palette: VaultPalette,
    query: MutableState<String>
) {
    // mergeDescendants joins the title and explanation into a single spoken announcement.
    Column(modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "No one found", color = palette.primaryText, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        // The quoted text is the normalized handle rather than the raw input, the same value
        // HandlePromptItem tests.
        val clean = ChatStore.normalizedHandle(query.value)
        // For example, a normalized handle of abc produces "…a handle starting with “abc”."
        Text(text = "No VAULT member has a handle starting with “" + clean + "”. Handles are exact — check the spelling with them.",
            color = palette.dimText, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 12.dp))
    }
}
