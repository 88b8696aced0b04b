package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Internal to the admin screens.
 */
internal data class KpiSpec(
    val label: String,
    val value: String,
    val sub: String,
    val color: Color,
)
