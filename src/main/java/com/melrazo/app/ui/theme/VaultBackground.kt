package com.melrazo.app.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The page backdrop: a diagonal base gradient, a violet glow from the top-right, a cyan
 * glow from the bottom-left, three thin orbital rings and a fixed field of star dust.
 *
 * The star positions are constant, so the field is identical on every render/recomposition.
 * Purely decorative; read-only tokens only.
 */
fun Modifier.vaultBackdrop(t: VaultTokens): Modifier = this.drawWithCache {
    // Work outside onDrawBehind is cached and redone only when the size or state read here
    // changes.
    val w = size.width
    val h = size.height

    // Base diagonal gradient from the top toward the bottom.
    val base = Brush.linearGradient(
        colors = listOf(t.bgStart, t.bgMid, t.bgEnd),
        start = Offset(w * 0.62f, 0f),
        end = Offset(w * 0.38f, h),
    )
    // Violet glow from just above the top-right, fading out at its rim.
    val violet = Brush.radialGradient(
        colorStops = arrayOf(
            0f to t.violetPill,
            0.55f to t.violetPill,
            1f to t.violetPill.copy(alpha = 0f),
        ),
        center = Offset(w * 0.92f, -h * 0.05f),
        radius = w * 0.62f,
    )
    // Cyan pool — the bottom-left counter-light.
    val cyan = Brush.radialGradient(
        colorStops = arrayOf(
            0f to t.cyanPill,
            0.55f to t.cyanPill,
            1f to t.cyanPill.copy(alpha = 0f),
        ),
        center = Offset(w * 0.05f, h * 1.02f),
        radius = w * 0.7f,
    )

    // Star dust: rx, ry (0..1), r (px), a (alpha).
    val stars = listOf(
        floatArrayOf(0.07f, 0.1f, 1.1f, 0.28f),
        floatArrayOf(0.18f, 0.18f, 0.8f, 0.2f),
        floatArrayOf(0.31f, 0.08f, 1.5f, 0.3f),
        floatArrayOf(0.48f, 0.15f, 0.9f, 0.22f),
        floatArrayOf(0.68f, 0.07f, 1.2f, 0.24f),
        floatArrayOf(0.87f, 0.19f, 0.8f, 0.2f),
        floatArrayOf(0.94f, 0.36f, 1.4f, 0.25f),
        floatArrayOf(0.76f, 0.44f, 0.9f, 0.18f),
        floatArrayOf(0.56f, 0.35f, 0.7f, 0.18f),
        floatArrayOf(0.39f, 0.47f, 1.2f, 0.21f),
        floatArrayOf(0.14f, 0.39f, 0.8f, 0.2f),
        floatArrayOf(0.05f, 0.58f, 1.4f, 0.24f),
        floatArrayOf(0.24f, 0.66f, 0.8f, 0.18f),
        floatArrayOf(0.46f, 0.61f, 1.0f, 0.22f),
        floatArrayOf(0.69f, 0.72f, 1.3f, 0.22f),
        floatArrayOf(0.89f, 0.64f, 0.8f, 0.18f),
        floatArrayOf(0.96f, 0.82f, 1.1f, 0.22f),
        floatArrayOf(0.78f, 0.91f, 0.7f, 0.17f),
        floatArrayOf(0.53f, 0.84f, 1.4f, 0.24f),
        floatArrayOf(0.32f, 0.92f, 0.8f, 0.18f),
        floatArrayOf(0.12f, 0.84f, 1.1f, 0.22f),
    )

    onDrawBehind {
        // The rect and the two large circles carry the gradients.
        drawRect(brush = base)
        // Center and radius must match the violet brush; otherwise the fade to zero alpha would
        // not meet the circle's edge and a hard rim would show.
        drawCircle(brush = violet, radius = w * 0.62f, center = Offset(w * 0.92f, -h * 0.05f))
        // Same rule as above, using the cyan brush's center and radius.
        drawCircle(brush = cyan, radius = w * 0.7f, center = Offset(w * 0.05f, h * 1.02f))

        // Thin orbital rings.
        drawOval(
            color = t.violet.copy(alpha = 0.14f),
            topLeft = Offset(-w * 0.42f, h * 0.03f),
            size = Size(w * 1.25f, h * 0.28f),
            style = Stroke(width = 0.8f),
        )
        // Spans 0.4w to 1.32w, so this ring runs off the right edge.
        drawOval(
            color = t.cyan.copy(alpha = 0.12f),
            topLeft = Offset(w * 0.4f, h * 0.62f),
            size = Size(w * 0.92f, h * 0.22f),
            style = Stroke(width = 0.8f),
        )
        // Spans -0.08w to 1.08w, slightly wider than the view on both sides.
        drawOval(
            color = t.gold.copy(alpha = 0.07f),
            topLeft = Offset(-w * 0.08f, h * 0.38f),
            size = Size(w * 1.16f, h * 0.13f),
            style = Stroke(width = 0.7f),
        )

        // Star dust.
        stars.forEachIndexed { i, s ->
            val color = when {
                // Order matters: i % 7 is tested first, so index 0, which is divisible by both, is
                // cyan. With 21 stars, 0, 7 and 14 are cyan; 5, 10, 15 and 20 are gold.
                i % 7 == 0 -> t.cyan.copy(alpha = s[3])
                i % 5 == 0 -> t.gold.copy(alpha = s[3])
                else -> t.text.copy(alpha = s[3])
            }
            // Positions scale with the size, but the radius s[2] stays in fixed pixels.
            val c = Offset(s[0] * w, s[1] * h)
            drawCircle(color = color, radius = s[2], center = c)
            // A few stars get a faint cross-flare.
            if (i == 2 || i == 14) {
                // Each flare arm reaches 4 px from the center, giving an 8 px cross whatever the
                // size.
                drawLine(t.text.copy(alpha = 0.20f), c - Offset(4f, 0f), c + Offset(4f, 0f), strokeWidth = 0.7f)
                drawLine(t.text.copy(alpha = 0.20f), c - Offset(0f, 4f), c + Offset(0f, 4f), strokeWidth = 0.7f)
            }
        }
    }
}
