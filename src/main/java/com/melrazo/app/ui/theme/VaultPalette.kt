package com.melrazo.app.ui.theme

// ---------------------------------------------------------------------------
// Palette facade mapped onto the active tokens.
// ---------------------------------------------------------------------------
class VaultPalette(t: VaultTokens) {
    /**
     * Names map to tokens by role, not by hue. gold reads goldFill, while yellow and accent read gold.
     */
    val tokens: VaultTokens = t
    val bg = t.bgStart
    val rowBg = t.bgEnd
    val surface = t.glass
    val border = t.edge
    val primaryText = t.text
    val dimText = t.text2
    val gold = t.goldFill
    val red = t.danger
    val yellow = t.gold
    val accent = t.gold
    val text = t.text
    val secondaryText = t.text2
    val background = t.bgStart
    val bubbleReceived = t.glass2
    /** The sign-in screens show the fancy card and the kind toggle in both themes. */
    val authFancyCard = true
}
