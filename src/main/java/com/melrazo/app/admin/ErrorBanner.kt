/*
 * Draws one error string as a lazy-list row, inset from the list edges and styled in the admin
 * red.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// List item showing an error message on a tinted red background.
internal class ErrorBanner(private val err: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifier order matters: the outer 14dp padding keeps the tint off the list edges, the
        // background covers the remaining width, and the inner 10dp padding spaces the text inside
        // it.
        val modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .background(AdminColors.red.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .padding(10.dp)
        // Text uses full-strength red over the same red at 10% alpha, so the message stays
        // readable on its tint.
        Text(err, modifier = modifier, color = AdminColors.red, fontSize = 12.sp)
    }
}
