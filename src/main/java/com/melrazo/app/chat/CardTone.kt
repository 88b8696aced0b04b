package com.melrazo.app.chat

import androidx.compose.ui.graphics.Color

/** A card's colours: the fill behind it and the ink drawn on it. */
data class CardTone(
    val fill: Color,
    val ink: Color,
)
