/*
 * A labelled, coloured swipe action and the callback its click runs.
 */
package com.melrazo.app.chat

import androidx.compose.ui.graphics.Color

private data class SwipeAction(
    val label: String,
    val background: Color,
    val onClick: () -> Unit,
)
