/*
 * Holds a fixed palette of Compose colors as ARGB values with alpha in the top byte. Most entries
 * are opaque, while the surface and border entries are translucent so they blend over whatever
 * lies beneath.
 */
package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color

object AdminColors {
    val bg = Color(0xFF090B13)
    val bg2 = Color(0xFF161C2D)
    /**
     * Same RGB as bg2 but with alpha 0xF0, so it is nearly opaque.
     */
    val surface = Color(0xF0161C2D)
    /**
     * White at low alpha, like border and borderSoft.
     */
    val surface2 = Color(0x1BFFFFFF)
    val border = Color(0x21FFFFFF)
    val borderSoft = Color(0x14FFFFFF)
    val text = Color(0xFFF5F3EE)
    val dim = Color(0xFFB0B1BC)
    val faint = Color(0xFF777A8D)
    val gold = Color(0xFFE6C86A)
    val goldFill = Color(0xFFC9A227)
    val onGold = Color(0xFF141005)
    val green = Color(0xFF51D6A2)
    val red = Color(0xFFFF8585)
    /**
     * Same value as gold, so the two render identically.
     */
    val orange = Color(0xFFE6C86A)
    val purple = Color(0xFFA99CFF)
    val blue = Color(0xFF8CB9FF)
    val blueGray = Color(0xFF79D7FF)
}
