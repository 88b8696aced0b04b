/*
 * Draws one rounded reaction pill per emoji inside a flow row, in the sequence given by order,
 * taking each emoji's sender list from bucket. A pill is tinted gold when me is among its senders.
 * A count follows the emoji only when more than one sender reacted. Tapping a pill hands its emoji
 * to onTap.
 */
package com.melrazo.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrazo.app.ui.theme.VaultPalette

@Composable
internal fun FlowRowScope.InBalloonReactionsContent(
    order: List<String>,
    bucket: LinkedHashMap<String, List<String>>,
    me: String,
    palette: VaultPalette,
    onTap: (String) -> Unit,
    countColor: Color,
) {
    order.forEach { emoji ->
        val senders = bucket[emoji] ?: return@forEach
        val mine = me in senders
        // Clip comes before background so the fill takes the rounded shape, and clickable comes
        // before padding so the padding is part of the tap area.
        Row(
            Modifier
                .clip(RoundedCornerShape(11.dp))
                .background(
                    if (mine) palette.gold.copy(alpha = 0.15f) else palette.tokens.glass2,
                )
                .border(
                    1.dp,
                    if (mine) palette.gold.copy(alpha = 0.4f) else palette.border,
                    RoundedCornerShape(11.dp),
                )
                .clickable { onTap(emoji) }
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = emoji, fontSize = 11.5.sp)
            // A sender list of size 3 shows the emoji, a 3dp gap, then "3"; a single or empty list
            // shows the emoji alone.
            if (senders.size > 1) {
                Spacer(Modifier.width(3.dp))
                Text(
                    text = senders.size.toString(),
                    color = countColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
