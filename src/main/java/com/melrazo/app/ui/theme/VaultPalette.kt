package com.melrazo.app.ui.theme

// ---------------------------------------------------------------------------
// Palette facade mapped onto the active tokens.
// ---------------------------------------------------------------------------
class VaultPalette(t: VaultTokens) {
    /**
     * Names map to tokens by role, not by hue. Gold reads goldFill, while Yellow reads gold.
     */
    val tokens: VaultTokens = t
    val Bg = t.bgStart
    val RowBg = t.bgEnd
    val Surface = t.glass
    val Border = t.edge
    val PrimaryText = t.text
    val DimText = t.text2
    val Gold = t.goldFill
    val Red = t.danger
    val Yellow = t.gold
}
