package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Internal; value is preformatted text, not a number.
 */
internal data class MiniSpec(
    val label: String,
    val value: String,
    val color: Color,
)
