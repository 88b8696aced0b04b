package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val mono = FontFamily.Monospace

@Composable
private fun StatMini(value: String, label: String, color: androidx.compose.ui.graphics.Color) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            value,
            color      = color,
            fontSize   = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = mono,
        )
        Text(
            label,
            color         = AdminColors.dim,
            fontSize      = 9.sp,
            letterSpacing = 0.5.sp,
        )
    }
}

// ── Toggle pill button ────────────────────────────────────────────────────────

@Composable
private fun SfuToggle(
    lit: Boolean,
    busy: Boolean,
    locked: Boolean,
    onLabel: String,
    offLabel: String,
    accent: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // Only locked fades the pill; while busy it stays at full opacity and just shows the ellipsis,
    // though clicks are ignored in both states.
    val dim = locked
    // The 50 is a percentage, so the ends stay fully round at whatever height the padding and
    // content give.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .alpha(if (dim) 0.45f else 1f)
            .widthIn(min = 96.dp)
            .background(if (lit) accent.copy(alpha = 0.1f) else AdminColors.surface2, shape)
            .border(1.dp, if (lit) accent else AdminColors.border, shape)
            .clickable(enabled = !busy && !locked) { onClick() }
            .padding(start = 6.dp, top = 5.dp, end = 11.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Micro switch
        val trackAlign = if (lit) Alignment.CenterEnd else Alignment.CenterStart
        // The thumb slides to the end edge when lit and the start edge when not; 30dp wide leaves
        // 14dp of travel for the 16dp thumb box.
        Box(
            modifier = Modifier
                .width(30.dp)
                .height(16.dp)
                .background(if (lit) accent else AdminColors.border,
                            RoundedCornerShape(8.dp)),
            contentAlignment = trackAlign,
        ) {
            // 12dp plus 2dp padding on each side is 16dp, exactly the track height, so the thumb
            // sits centred vertically.
            Box(
                modifier = Modifier
                    .padding(2.dp)
                    .size(12.dp)
                    .background(androidx.compose.ui.graphics.Color.White, CircleShape),
            )
        }

        // Busy takes precedence over lit, so a pending toggle never shows either label.
        Text(
            text          = if (busy) "…" else if (lit) onLabel else offLabel,
            color         = if (lit) accent else AdminColors.dim,
            fontSize      = 10.sp,
            fontWeight    = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}
