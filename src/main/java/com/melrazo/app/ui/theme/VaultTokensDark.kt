/*
 * Holds the dark-theme palette as fixed Compose colors, which vaultTokens() returns when the
 * system is in dark theme. Each value is packed ARGB with alpha in the top byte. The glass, field,
 * edge and highlight entries are therefore translucent white layers over the opaque background
 * colors.
 */
package com.melrazo.app.ui.theme

import androidx.compose.ui.graphics.Color

object VaultTokensDark : VaultTokens {
  override val bgStart = Color(0xFF090B13)
  override val bgMid = Color(0xFF111625)
  override val bgEnd = Color(0xFF161C2D)
  /**
   * Same RGB as bgEnd but with alpha 0xF0, so it is nearly opaque.
   */
  override val surfaceStrong = Color(0xF0161C2D)
  override val glass = Color(0x12FFFFFF)
  override val glass2 = Color(0x1BFFFFFF)
  override val field = Color(0x0EFFFFFF)
  override val edge = Color(0x21FFFFFF)
  override val edgeStrong = Color(0x38FFFFFF)
  override val highlight = Color(0x33FFFFFF)
  override val text = Color(0xFFF5F3EE)
  override val text2 = Color(0xFFB0B1BC)
  override val text3 = Color(0xFF777A8D)
  override val cyan = Color(0xFF79D7FF)
  override val violet = Color(0xFFA99CFF)
  override val gold = Color(0xFFE6C86A)
  override val success = Color(0xFF51D6A2)
  override val danger = Color(0xFFFF8585)
  override val info = Color(0xFF8CB9FF)
  override val cyanPill = Color(0x2179D7FF)
  override val violetPill = Color(0x24A99CFF)
  override val goldPill = Color(0x29C9A227)
  override val successPill = Color(0x2434D399)
  override val dangerPill = Color(0x24F87171)
  override val mine = Color(0x26C9A227)
  override val mineText = Color(0xFFF6ECC9)
  override val goldFill = Color(0xFFC9A227)
  override val textOnGold = Color(0xFF141005)
  /**
   * Equals goldPill, just as selectionFillEnd below equals violetPill.
   */
  override val selectionFillStart = Color(0x29C9A227)
  override val selectionFillEnd = Color(0x24A99CFF)
  override val selectionText = Color(0xFFF5F3EE)
  /**
   * Same value as mineEdge, built on the gold accent's RGB at partial alpha.
   */
  override val selectionEdge = Color(0x57E6C86A)
  override val mineEdge = Color(0x57E6C86A)
}
