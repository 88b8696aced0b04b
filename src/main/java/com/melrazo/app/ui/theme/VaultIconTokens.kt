/*
 * Fixed icon sizes, container sizes and stroke widths kept as unitless floats.
 */
package com.melrazo.app.ui.theme

object VaultIconTokens {
    const val Inline = 16f
    const val Standard = 20f
    const val Prominent = 24f
    const val ContainerIos = 44f
    const val ContainerAndroid = 48f
    const val Stroke = 2f
    const val NavStroke = 1.7f
}
