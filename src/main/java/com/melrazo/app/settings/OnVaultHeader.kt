/*
 * Shows the ON VAULT section header with the number of matched rows in its title.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melrazo.app.chat.HandleMatchRow

@Composable
internal fun LazyItemScope.OnVaultHeader(hits: List<HandleMatchRow>) {
    SectionHeader("ON VAULT — ${hits.size}")
}
