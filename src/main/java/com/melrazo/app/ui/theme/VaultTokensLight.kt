/*
 * Holds the light-theme palette as fixed Compose colors, which vaultTokens() returns when the
 * system is not in dark theme. Its white glass layers use far higher alpha than the dark set. Its
 * edges are the text color at low alpha rather than translucent white.
 */
package com.melrazo.app.ui.theme

import androidx.compose.ui.graphics.Color

object VaultTokensLight : VaultTokens {
  override val bgStart = Color(0xFFF7F7FA)
  override val bgMid = Color(0xFFF2F3F7)
  override val bgEnd = Color(0xFFECEEF5)
  override val surfaceStrong = Color(0xF0FFFFFF)
  override val glass = Color(0x99FFFFFF)
  override val glass2 = Color(0xD1FFFFFF)
  override val field = Color(0xADFFFFFF)
  override val edge = Color(0x1F1D1C22)
  override val edgeStrong = Color(0x331D1C22)
  override val highlight = Color(0xF2FFFFFF)
  override val text = Color(0xFF1D1C22)
  override val text2 = Color(0xFF5E606D)
  override val text3 = Color(0xFF777985)
  override val cyan = Color(0xFF176D93)
  override val violet = Color(0xFF5D50C9)
  override val gold = Color(0xFF74590D)
  override val success = Color(0xFF087845)
  override val danger = Color(0xFFB42332)
  override val info = Color(0xFF245CAF)
  /**
   * Each pill here is its accent's RGB at low alpha, except goldPill, which uses goldFill's RGB
   * instead of gold's.
   */
  override val cyanPill = Color(0x1F176D93)
  override val violetPill = Color(0x215D50C9)
  override val goldPill = Color(0x24C9A227)
  override val successPill = Color(0x1F087845)
  override val dangerPill = Color(0x1AB42332)
  override val mine = Color(0x33C9A227)
  override val mineText = Color(0xFF453608)
  /**
   * goldFill and textOnGold hold the same values in both palettes.
   */
  override val goldFill = Color(0xFFC9A227)
  override val textOnGold = Color(0xFF141005)
  /**
   * Equals goldPill, just as selectionFillEnd equals violetPill.
   */
  override val selectionFillStart = Color(0x24C9A227)
  override val selectionFillEnd = Color(0x215D50C9)
  override val selectionText = Color(0xFF1D1C22)
  override val selectionEdge = Color(0x73C9A227)
  override val mineEdge = Color(0x73C9A227)
}
