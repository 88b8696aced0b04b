/*
 * Chooses the dark or light token set from the system dark-theme setting.
 */
package com.melrazo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

@Composable
fun vaultTokens(): VaultTokens =
  if (isSystemInDarkTheme()) VaultTokensDark else VaultTokensLight
