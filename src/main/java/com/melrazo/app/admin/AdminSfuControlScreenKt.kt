package com.melrazo.app.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

private val mono = FontFamily.Monospace

private fun parseEdge(o: JsonObject): SfuEdge {
    // A missing stats object becomes empty, so each counter takes its intOr fallback.
    val s = o.obj("stats") ?: JsonObject(emptyMap())
    return SfuEdge(
        o.str("region") ?: "?", o.str("label") ?: (o.str("region") ?: "?"),
        o.bool("armed") ?: false, o.bool("accepting") ?: false, o.str("host") ?: "",
        s.intOr("total"), s.intOr("total_1h"), s.intOr("media_yes"),
        s.intOr("failed"), s.intOr("avg_duration"),
    )
}

private fun parseAudit(o: JsonObject) = SfuAuditRow(
    o.str("ts") ?: "", o.str("actor_handle") ?: "?", o.str("region") ?: "?",
    o.str("action") ?: "?", o.str("reason") ?: "",
)

private fun sfuRelTimeMs(ms: Long): String {
    // Future timestamps from clock skew clamp to "0s ago"; integer division truncates, so 5400 s
    // shows "1h ago".
    val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    return when { s < 60 -> "${s}s ago"; s < 3600 -> "${s / 60}m ago"; s < 86400 -> "${s / 3600}h ago"; else -> "${s / 86400}d ago" }
}
/**
 * Tries a zoned instant, then an explicit offset, then an offset-less local time read as UTC;
 * yields null only when all three fail.
 */
private fun sfuParseIsoMs(iso: String): Long? =
    runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
private fun sfuRelTimeIso(iso: String): String = sfuParseIsoMs(iso)?.let(::sfuRelTimeMs) ?: "—"

/**
 * Armed is checked first, so a disarmed edge reads DISARMED even while still accepting.
 */
private fun edgeStatus(e: SfuEdge): SfuEdgeStatus = when {
    !e.armed -> SfuEdgeStatus("DISARMED", AdminColors.Red, "Out of rotation — excluded from all new-call routing", null)
    !e.accepting -> SfuEdgeStatus("DRAINING", AdminColors.Orange, "No new calls · active calls keep running", null)
    else -> SfuEdgeStatus("LIVE", AdminColors.Green, "In rotation — accepting new calls", null)
}

/**
 * A getter, so every access rebuilds the vector.
 */
private val AdminSfuGlyph: ImageVector
    get() = ImageVector.Builder("AdminSfu", 24.dp, 24.dp, 24f, 24f).apply {
        addPath(
            pathData = PathParser().parsePathString(
                "M3 5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2v4H3V5zm0 6h18v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-8z",
            ).toNodes(),
            fill = SolidColor(Color.Black),
        )
    }.build()
