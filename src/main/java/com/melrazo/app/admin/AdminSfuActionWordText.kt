/*
 * Draws an action word as bold admin-red text; as a RowScope extension it can only be called
 * inside a Row.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AdminSfuActionWordText(actionWord: String) {
    Text(actionWord, color = AdminColors.red, fontWeight = FontWeight.Bold)
}
