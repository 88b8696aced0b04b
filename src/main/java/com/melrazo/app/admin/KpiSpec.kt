package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Private top-level, so only code in this file can use it.
 */
private data class KpiSpec(
    val label: String,
    val value: String,
    val sub: String,
    val color: Color,
)
