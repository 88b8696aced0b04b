/*
 * Renders a two-line search hint as a lazy list item. It passes the current query through
 * ChatStore.normalizedHandle and chooses both texts by whether the result is empty. When it is
 * empty, the item invites a search by handle and states the daily request limit. Otherwise it asks
 * the user to keep typing.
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
internal fun LazyItemScope.HandlePromptItem(
    query: MutableState<String>,
    palette: VaultPalette
) {
    // Reading query.value here subscribes this item to the state, so it recomposes as the query
    // changes.
    val typed = query.value
    // Emptiness is judged on the normalized handle, not the raw text, so any input whose
    // normalized form is empty still shows the initial prompt.
    val handle = ChatStore.normalizedHandle(typed)
    // Once the user has typed something, announce the hint changes politely
    val modifier = if (handle.isNotEmpty()) {
        // mergeDescendants joins the two Texts so they are read out as one announcement.
        Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
    } else {
        // With no handle, the column is not a live region, so the initial hint is not announced as
        // a change.
        Modifier
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Title and subtitle branch on the same empty check, so they always switch together.
        Text(text = if (handle.isEmpty()) "Search by @handle" else "Keep typing",
            color = palette.primaryText, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        Text(text = if (handle.isEmpty()) "You can send up to 20 connection requests a day." else "Enter at least 3 characters of their handle.",
            color = palette.dimText, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 12.dp))
    }
}
