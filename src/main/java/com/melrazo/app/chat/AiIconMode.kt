package com.melrazo.app.chat

import androidx.compose.ui.graphics.Color

// ── Avatar icon colorization ──
//
// • FullColor ⇒ the color PNG untouched.
// • Mono      ⇒ the source as-is (alpha mask).
// • Tinted    ⇒ the mask recolored to a single tint.

sealed class AiIconMode {
    /**
     * Only this mode keeps the PNG's own colors; the other two use just its alpha.
     */
    data object FullColor : AiIconMode()
    data object Mono : AiIconMode()                       // source as-is (alpha mask)
    data class Tinted(val color: Color) : AiIconMode()    // mask recolored to a tint
}
