package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

/**
 * Display status of an edge.
 */
internal data class SfuEdgeStatus(val label: String, val color: Color, val desc: String)
