/*
 * Builds the app's Material 3 theme from a VaultTokens set chosen by a dark flag, which defaults
 * to the system setting. VaultTheme wraps the chosen tokens in a VaultPalette and publishes it
 * through LocalVaultPalette. It then hands MaterialTheme a color scheme derived from the same
 * tokens, plus fixed typography and shapes. Content inside VaultTheme can read Material roles from
 * MaterialTheme and the richer palette from LocalVaultPalette.current. rememberVaultPalette builds
 * the same palette for a given flag but does not provide it to the composition.
 */
package com.melrazo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Code outside any VaultTheme gets a palette built from the dark tokens. Because the local is
 * static, a new provided value recomposes the whole subtree rather than only the readers, which is
 * acceptable here because the palette changes only when the dark flag flips.
 */
val LocalVaultPalette = staticCompositionLocalOf { VaultPalette(VaultTokensDark) }

// ---------------------------------------------------------------------------
// Typography — system fonts (FontFamily.Default), monospace for labelSmall.
// ---------------------------------------------------------------------------
private val VaultTypography = Typography(
    displayLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 36.sp),
    headlineLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 25.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 19.sp),
    bodyLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 24.sp),
    bodySmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 18.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 17.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, lineHeight = 15.sp),
)

/**
 * The step from 10dp to 26dp comes from the tokens, but extraLarge is a literal 34dp, so editing
 * the token radii does not change it.
 */
private val VaultShapes = Shapes(
    extraSmall = RoundedCornerShape(VaultMaterialTokens.RadiusSm.dp),
    small = RoundedCornerShape(VaultMaterialTokens.RadiusMd.dp),
    medium = RoundedCornerShape(VaultMaterialTokens.RadiusLg.dp),
    large = RoundedCornerShape(VaultMaterialTokens.RadiusXl.dp),
    extraLarge = RoundedCornerShape(34.dp),
)

/**
 * Both branches map the same tokens to the same roles. Only the base scheme differs, and its
 * defaults fill every role not named here. onPrimary is a fixed Black in both modes rather than a
 * token.
 */
private fun schemeFor(t: VaultTokens, dark: Boolean): ColorScheme {
    return if (dark) {
        darkColorScheme(
            primary = t.goldFill,
            onPrimary = Color.Black,
            secondary = t.goldFill,
            background = t.bgStart,
            onBackground = t.text,
            surface = t.bgEnd,
            onSurface = t.text,
            surfaceVariant = t.glass2,
            onSurfaceVariant = t.text2,
            error = t.danger,
        )
    } else {
        lightColorScheme(
            primary = t.goldFill,
            onPrimary = Color.Black,
            secondary = t.goldFill,
            background = t.bgStart,
            onBackground = t.text,
            surface = t.bgEnd,
            onSurface = t.text,
            surfaceVariant = t.glass2,
            onSurfaceVariant = t.text2,
            error = t.danger,
        )
    }
}

/** Single entry-point theme. Follows the system dark setting by default. */
@Composable
fun VaultTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette is keyed on darkTheme alone, which is enough because the tokens are a pure
    // function of that flag. The palette is rebuilt only when the mode flips, while schemeFor runs
    // on every recomposition.
    val tokens = if (darkTheme) VaultTokensDark else VaultTokensLight
    val palette = remember(darkTheme) { VaultPalette(tokens) }
    // The provider sits outside MaterialTheme so content sees both the palette and the Material
    // theme.
    CompositionLocalProvider(LocalVaultPalette provides palette) {
        MaterialTheme(
            colorScheme = schemeFor(tokens, darkTheme),
            shapes = VaultShapes,
            typography = VaultTypography,
            content = content,
        )
    }
}

/** The palette for an explicit dark flag, for screens that take the mode from their caller. */
@Composable
fun rememberVaultPalette(darkTheme: Boolean): VaultPalette =
    remember(darkTheme) { VaultPalette(if (darkTheme) VaultTokensDark else VaultTokensLight) }
