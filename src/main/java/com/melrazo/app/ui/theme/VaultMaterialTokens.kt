/*
 * Shape radii, motion durations and easing names, and glass blur and saturation values, all held
 * as plain constants for theme code to read.
 */
package com.melrazo.app.ui.theme

// ---------------------------------------------------------------------------
// Shape + motion constants
// ---------------------------------------------------------------------------
object VaultMaterialTokens {
    /**
     * VaultTheme turns these four radii into Shapes extraSmall through large by appending .dp, so
     * 10f becomes a 10.dp corner.
     */
    const val RadiusSm = 10f
    const val RadiusMd = 14f
    const val RadiusLg = 18f
    const val RadiusXl = 26f
    const val MotionFastMs = 150
    const val MotionBaseMs = 220
    const val MotionSlowMs = 300
    const val MotionEaseEnter = "ease-out"
    const val MotionEaseExit  = "ease-in"
    const val MotionExitRatio = 0.7f

    // ---- Glass recipe ----------------------------------------------------
    const val Blur = 22f
    const val Saturate = 1.7f
}
