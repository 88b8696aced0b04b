/*
 * Shared admin screen styling in Compose: a gold monospace section label, a card surface built
 * from the adminTicket modifier chain, and small tinted pills for a status and the admin role.
 * AdminCard applies adminTicket before its own padding, so the gradient, border and top stripe
 * span the whole card while the children sit inset. All colors come from AdminColors.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AdminSectionHeader(label: String, modifier: Modifier = Modifier) {
    // The vertical padding is chained after the caller's modifier, so it applies inside whatever
    // the caller set.
    Text(
        text = label,
        modifier = modifier.padding(top = 4.dp, bottom = 8.dp),
        color = AdminColors.gold,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 1.6.sp,
    )
}

/**
 * Width always fills the parent. fixedHeight takes precedence over minHeight, and with neither set
 * the height follows the content.
 */
fun Modifier.adminTicket(
    accent: Color = AdminColors.gold,
    fixedHeight: Dp? = null,
    minHeight: Dp? = null,
    radius: Dp = 18.dp,
): Modifier {
    // Clip, background and border share this one shape so their rounded corners line up.
    val shape = RoundedCornerShape(radius)
    // Clipping comes before the background and drawWithContent, so the top stripe is also cut to
    // the rounded corners.
    return this
        .fillMaxWidth()
        .let { base ->
            when {
                // Checked first, so fixedHeight = 100.dp together with minHeight = 40.dp gives
                // exactly 100.dp.
                fixedHeight != null -> base.height(fixedHeight)
                minHeight != null -> base.heightIn(min = minHeight)
                else -> base
            }
        }
        .clip(shape)
        .background(
            Brush.linearGradient(
                colors = listOf(AdminColors.surface, AdminColors.bg2),
                start = Offset.Zero,
                end = Offset(1000f, 1000f),
            ),
            shape = shape,
        )
        .border(1.dp, AdminColors.border, shape)
        .drawWithContent {
            // Children are drawn first, so the 3dp stripe at alpha 0.78 paints over anything at
            // the card's top edge.
            drawContent()
            // Gradient accent stripe along the top edge
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(
                        accent,
                        AdminColors.blueGray,
                        AdminColors.purple,
                        AdminColors.gold,
                    ),
                ),
                topLeft = Offset.Zero,
                size = Size(size.width, 3.dp.toPx()),
                alpha = 0.78f,
            )
        }
}

@Composable
fun AdminCard(
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(14.dp),
    accent: Color = AdminColors.gold,
    fixedHeight: Dp? = null,
    minHeight: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after adminTicket, so it insets the children without shrinking the decorated
    // surface.
    Column(
        modifier = modifier
            .adminTicket(accent = accent, fixedHeight = fixedHeight, minHeight = minHeight)
            .padding(values),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun StatusPill(status: String) {
    // Matching ignores case, so "Approved" maps like "approved". Any other value is shown
    // uppercased in the dim color: "review" becomes "REVIEW". An empty status gives an empty dim
    // pill.
    val (label, color) = when (status.lowercase()) {
        "approved" -> "APPROVED" to AdminColors.green
        "blocked" -> "BLOCKED" to AdminColors.red
        "pending" -> "PENDING" to AdminColors.gold
        else -> status.uppercase() to AdminColors.dim
    }
    // The background is the text color at 14% alpha and is set before the padding, so the tint
    // covers the padded area.
    Text(
        text = label,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.8.sp,
    )
}

@Composable
fun RoleBadge() {
    // Uses the same pill styling as StatusPill, with a fixed label in blue.
    Text(
        text = "ADMIN",
        modifier = Modifier
            .background(AdminColors.blue.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = AdminColors.blue,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.8.sp,
    )
}
