package com.melrazo.app.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val mono = FontFamily.Monospace

// ── Audit row ────────────────────────────────────────────────────────────────
//
// Fixed-width columns. The action word is never ellipsized; actor, region and
// reason truncate with an ellipsis, and the reason takes the remaining width.
@Composable
private fun AuditRow(row: SfuAuditRow, regionLabel: (String) -> String) {
    // Locale.ROOT keeps the match independent of the device locale, where case mapping can change
    // letters. Any action outside these four words is shown dimmed rather than rejected.
    val actionColor = when (row.action.lowercase(Locale.ROOT)) {
        "accept", "arm" -> AdminColors.Green
        "disarm", "reject" -> AdminColors.Red
        else -> AdminColors.Dim
    }
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                sfuRelTimeIso(row.ts),
                Modifier.width(52.dp),
                color = AdminColors.Dim,
                fontSize = 11.sp,
                fontFamily = mono,
            )
            Text(
                row.actor,
                Modifier.width(66.dp),
                color = AdminColors.Dim,
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                regionLabel(row.region),
                Modifier.width(46.dp),
                color = AdminColors.Gold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Locale.ROOT keeps the upper-cased word identical on every device. With no overflow
            // set, a word wider than 56 dp is clipped, not ellipsized.
            Text(
                row.action.uppercase(Locale.ROOT),
                Modifier.width(56.dp),
                color = actionColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mono,
                maxLines = 1,
            )
            // An empty reason shows an em dash so the column never looks blank.
            Text(
                row.reason.ifEmpty { "\u2014" },
                Modifier.weight(1f),
                color = AdminColors.Dim,
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Every row, including the last, ends with its own divider, spaced 8 dp on each side.
        Spacer(Modifier.height(8.dp))
        SfuDivider()
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * These setters replace the whole value rather than changing a list in place.
 */
private fun setEdges(st: MutableState<List<SfuEdge>>, v: List<SfuEdge>) { st.value = v }

private fun setAuditRows(st: MutableState<List<SfuAuditRow>>, v: List<SfuAuditRow>) { st.value = v }

private fun setText(st: MutableState<String>, v: String) { st.value = v }

private fun setSearchText(st: MutableState<String>, v: String) { st.value = v }

private fun setSelectedId(st: MutableState<Long?>, v: Long?) { st.value = v }

private fun setConfirm(st: MutableState<SfuConfirm?>, v: SfuConfirm?) { st.value = v }

private fun setMessage(st: MutableState<String?>, v: String?) { st.value = v }
