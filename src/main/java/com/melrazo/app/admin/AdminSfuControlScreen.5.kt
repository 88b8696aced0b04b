package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// ── Edge card ───────────────────────────────────────────────────────────────
// One edge node: label and status tag, call statistics, and the armed and
// accepting toggles. `busy` dims the label and the toggles.
@Composable
private fun EdgeCard(edge: SfuEdge, busy: Boolean, onToggle: (String) -> Unit) {
    val status = edgeStatus(edge)
    // Share of calls with two-way media, in percent; null when there were no calls.
    val twoWay = if (edge.total > 0) (edge.mediaYes.toDouble() / edge.total * 100).roundToInt() else null
    // Thresholds: 70 and above is green, 40 to 69 gold, below 40 red. For example, 2 two-way calls
    // out of 3 gives 66.67, rounded to 67, so gold.
    val twoWayColor = when {
        twoWay == null -> AdminColors.dim
        twoWay >= 70 -> AdminColors.green
        twoWay >= 40 -> AdminColors.gold
        else -> AdminColors.red
    }
    val alpha = if (busy) 0.6f else 1f
    Column(
        Modifier
            .adminTicket(status.color, 214.dp, cornerRadius = 20.dp)
            .padding(14.dp, 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                edge.label,
                color = AdminColors.text.copy(alpha = alpha),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            // Takes the leftover width so the status tag sits at the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                status.label,
                modifier = Modifier
                    .background(status.color.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                    .border(1.dp, status.color.copy(alpha = 0.27f), RoundedCornerShape(6.dp))
                    .padding(8.dp, 3.dp),
                color = status.color, fontSize = 9.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.2.sp,
            )
        }
        Spacer(Modifier.height(3.dp))
        Text(status.desc, color = AdminColors.dim, fontSize = 10.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            StatMini(edge.total.toString(), "calls/24h", AdminColors.text)
            // A dash rather than "0%" when there were no calls, so an idle edge isn't read as
            // failing media.
            StatMini(if (twoWay == null) "\u2014" else "$twoWay%", "two-way", twoWayColor)
            StatMini(edge.total1h.toString(), "active\u00b71h", AdminColors.text)
        }
        Spacer(Modifier.height(12.dp))
        SfuDivider()
        Column(
            Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Armed", color = AdminColors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("master routing switch", color = AdminColors.dim, fontSize = 9.5.sp)
                }
                Spacer(Modifier.weight(1f))
                // The key passed to onToggle ("armed" here, "accepting" below) is how the caller
                // tells the two switches apart.
                SfuToggle(
                    edge.armed, busy, false,
                    "ARMED", "DISARMED", AdminColors.green,
                ) { onToggle("armed") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighted so the longer caption wraps inside the remaining width instead of
                // pushing the toggle off the card.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Accepting new calls",
                        color = if (edge.armed) AdminColors.text else AdminColors.dim,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        if (edge.armed) "off = drain (active calls keep running)"
                        else "master off \u2014 edge excluded regardless",
                        color = AdminColors.dim, fontSize = 9.5.sp,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Shown as on only while the edge is both armed and accepting, so a stored
                // accepting flag reads as off when disarmed. This matches the "excluded
                // regardless" caption. The third argument is true only while disarmed.
                SfuToggle(
                    edge.armed && edge.accepting, busy, !edge.armed,
                    "ACCEPT", "REJECT", AdminColors.gold,
                ) { onToggle("accepting") }
            }
        }
    }
}
