package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Internal to the admin screens.
 */
internal data class MediaKind(
    val label: String,
    val color: Color,
)
