/*
 * Color roles that each theme variant supplies. VaultTheme picks VaultTokensDark or
 * VaultTokensLight by the dark flag and reads the chosen set through VaultPalette and the Material
 * color scheme.
 */
package com.melrazo.app.ui.theme

import androidx.compose.ui.graphics.Color

interface VaultTokens {
    val bgStart: Color
    val bgMid: Color
    val bgEnd: Color
    val glass: Color
    val glass2: Color
    val field: Color
    val edge: Color
    val edgeStrong: Color
    val highlight: Color
    val text: Color
    val text2: Color
    val text3: Color
    val textOnGold: Color

    // Accent colours
    val violet: Color
    val cyan: Color
    val gold: Color
    val danger: Color
    val success: Color
    val info: Color
    /**
     * schemeFor maps goldFill to Material primary and secondary, while VaultPalette exposes gold
     * as yellow and accent.
     */
    val goldFill: Color

    // Tinted pill colours
    val goldPill: Color
    val cyanPill: Color
    val violetPill: Color
    val successPill: Color
    val dangerPill: Color

    val mine: Color
    val mineEdge: Color
    val mineText: Color
    val selectionFillStart: Color
    val selectionFillEnd: Color
    val selectionEdge: Color
    val selectionText: Color
    val surfaceStrong: Color
}
