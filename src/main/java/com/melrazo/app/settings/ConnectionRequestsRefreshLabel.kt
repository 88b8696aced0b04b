/*
 * Renders the small semibold "Refresh" label, dimmed while loading is true and gold otherwise.
 * Reading loading.value here makes the label recompose whenever loading changes.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette

@Composable
fun RowScope.ConnectionRequestsRefreshLabel(palette: VaultPalette, loading: MutableState<Boolean>) {
  Text("Refresh", color = if (loading.value) palette.dimText else palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
