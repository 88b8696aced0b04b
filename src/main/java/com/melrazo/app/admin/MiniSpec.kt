package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Private top-level; value is preformatted text, not a number.
 */
private data class MiniSpec(
    val label: String,
    val value: String,
    val color: Color,
)
