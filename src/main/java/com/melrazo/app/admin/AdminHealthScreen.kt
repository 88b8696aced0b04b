package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/** The dashboard's media kinds in tile order, each with its label and colour. */
private val mediaKinds = linkedMapOf(
    "audio" to MediaKind("AUDIO", AdminColors.blue),
    "video" to MediaKind("VIDEO", AdminColors.purple),
    "none" to MediaKind("NO MEDIA", AdminColors.red),
)

/**
 * The admin console's Dashboard tab: call health over the last day and week, member counts, media
 * per kind, calls per day and hour, figures per SFU and the latest calls. ↻ loads it again.
 */
@Composable
fun AdminHealthScreen() {
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val raw = remember { mutableStateOf<JsonObject?>(null) }
    val updatedAt = remember { mutableStateOf(0L) }
    val perDay = remember { mutableStateOf<List<PerDay>>(emptyList()) }
    val perHour = remember { mutableStateOf<List<PerHour>>(emptyList()) }
    val bySfu = remember { mutableStateOf<List<BySfuBar>>(emptyList()) }
    val recent = remember { mutableStateOf<List<RecentCall>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val reload = remember { AdminHealthRefresh(err, loading, raw, updatedAt, perDay, perHour, bySfu, recent) }
    LaunchedEffect(Unit) { reload() }

    // Until the first load lands every figure reads 0 from an empty totals object.
    val t = raw.value?.obj("totals") ?: JsonObject(emptyMap())
    val total = t.intOr("calls_24h")
    val mediaYes = t.intOr("media_yes_24h")
    val failed = t.intOr("failed_24h")
    val kpis = listOf(
        KpiSpec("CALLS · 24H", "$total", "${t.intOr("calls_7d")} in 7 days", AdminColors.gold),
        // With no calls the share has no meaning, so a dash stands in for 0%.
        KpiSpec(
            "TWO-WAY",
            if (total > 0) "${(mediaYes * 100.0 / total).roundToInt()}%" else "\u2014",
            "$mediaYes of $total with media",
            AdminColors.green,
        ),
        KpiSpec(
            "FAILED · 24H",
            "$failed",
            "no media or connect failure",
            if (failed > 0) AdminColors.red else AdminColors.dim,
        ),
        KpiSpec("AVG CALL", "${t.intOr("avg_duration")}s", "answered calls", AdminColors.blue),
    )
    val minis = listOf(
        MiniSpec("MEMBERS", "${t.intOr("members")}", AdminColors.text),
        MiniSpec("PENDING", "${t.intOr("pending")}", AdminColors.gold),
        MiniSpec("ACTIVE · 1H", "${t.intOr("active_1h")}", AdminColors.green),
    )
    // Every kind the backend counted, known or not; the tiles show only the three known ones.
    val byMedia = raw.value?.obj("by_media")?.let { m -> m.keys.associateWith { m.intOr(it) } } ?: emptyMap()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(AdminColors.bg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CALL HEALTH",
                color = AdminColors.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "↻",
                color = AdminColors.dim,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable { scope.launch { reload() } }
                    .padding(horizontal = 8.dp),
            )
        }
        // The error shows above the figures of the last good load, which stay.
        err.value?.let { Text(it, color = AdminColors.red, fontSize = 12.sp) }
        // A reload keeps the last figures on screen, so "Loading…" shows only before the first.
        if (loading.value && raw.value == null) Text("Loading…", color = AdminColors.faint, fontSize = 12.sp)
        kpis.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { k ->
                    AdminCard(Modifier.weight(1f), accent = k.color) {
                        Text(
                            k.label,
                            color = AdminColors.faint,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            k.value,
                            color = k.color,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Text(
                            k.sub,
                            color = AdminColors.dim,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            minis.forEach { m ->
                Column {
                    Text(
                        m.value,
                        color = m.color,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(m.label, color = AdminColors.dim, fontSize = 9.sp, letterSpacing = 0.5.sp)
                }
            }
        }
        AdminCard {
            AdminSectionHeader("MEDIA · 24H")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val tile = MediaTileByKey(byMedia)
                // One tile per known kind, so a kind with no calls still shows, as 0.
                mediaKinds.keys.forEach { k -> Box(Modifier.weight(1f)) { tile(k) } }
            }
        }
        AdminCard {
            AdminSectionHeader("CALLS PER DAY")
            // Days carry no failed count, so these bars have no red part.
            Bars(perDay.value.map { Triple(it.label, it.n, 0) })
        }
        AdminCard {
            AdminSectionHeader("CALLS PER HOUR · FAILED IN RED")
            Bars(perHour.value.map { Triple(it.label, it.total, it.failed) })
        }
        AdminCard {
            AdminSectionHeader("BY SFU")
            bySfu.value.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        b.label,
                        color = AdminColors.gold,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(70.dp),
                    )
                    Text(b.kind, color = AdminColors.dim, fontSize = 11.sp, modifier = Modifier.weight(1f))
                    Text(
                        "${b.value}",
                        color = if (b.kind == "failed") AdminColors.red else AdminColors.text,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        AdminCard {
            AdminSectionHeader("RECENT CALLS")
            if (recent.value.isEmpty()) Text("No calls yet.", color = AdminColors.dim, fontSize = 12.sp)
            recent.value.forEach { c ->
                val kind = mediaKinds[c.mediaKey]
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(
                        "@${c.caller} → @${c.callee}",
                        color = AdminColors.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // An unanswered call has no duration and shows a dash.
                    Text(
                        "${c.ts.take(16).replace('T', ' ')} · ${c.sfu} · ${c.endReason} · " +
                            (c.durationSecs?.let { "${it}s" } ?: "\u2014"),
                        color = AdminColors.dim,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // A media key outside the known kinds shows as itself, in the dim colour.
                    Text(
                        kind?.label ?: c.mediaKey.uppercase(),
                        color = kind?.color ?: AdminColors.dim,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** One media kind's count of calls in the last day, in the kind's own colour. */
@Composable
internal fun MediaTile(key: String, count: Int) {
    val kind = mediaKinds[key] ?: MediaKind(key.uppercase(), AdminColors.dim)
    Column(
        Modifier
            .fillMaxWidth()
            .background(kind.color.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .padding(8.dp),
    ) {
        Text(
            "$count",
            color = kind.color,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(kind.label, color = AdminColors.dim, fontSize = 9.sp, letterSpacing = 0.5.sp)
    }
}

/**
 * A bar chart of (label, total, failed) triples, scaled so the largest total fills 60dp. The failed
 * share of each bar is drawn red on top; only the first and last labels are written under it.
 */
@Composable
private fun Bars(values: List<Triple<String, Int, Int>>) {
    // At least 1, so an all-zero chart does not divide by zero.
    val max = values.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
    Row(
        Modifier.fillMaxWidth().height(70.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        values.forEach { (_, n, failed) ->
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                if (failed > 0) Box(Modifier.fillMaxWidth().height((60f * failed / max).dp).background(AdminColors.red))
                // The extra 1dp keeps an empty hour or day visible as a thin line.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height((60f * (n - failed) / max).dp + 1.dp)
                        .background(AdminColors.gold.copy(alpha = 0.7f)),
                )
            }
        }
    }
    Row(Modifier.fillMaxWidth()) {
        Text(
            values.firstOrNull()?.first ?: "",
            color = AdminColors.faint,
            fontSize = 9.sp,
            modifier = Modifier.weight(1f),
        )
        Text(values.lastOrNull()?.first ?: "", color = AdminColors.faint, fontSize = 9.sp)
    }
}

/**
 * Loads vault_admin_dashboard into the screen's state. On an error the figures already shown stay.
 */
internal suspend fun refresh(
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    raw: MutableState<JsonObject?>,
    updatedAt: MutableState<Long>,
    perDay: MutableState<List<PerDay>>,
    perHour: MutableState<List<PerHour>>,
    bySfu: MutableState<List<BySfuBar>>,
    recent: MutableState<List<RecentCall>>,
) {
    loading.value = true
    try {
        val d = AdminApi.rpcObject("vault_admin_dashboard")
        // A refusal comes back as an error field, not an HTTP failure; the old figures stay under it.
        val code = d.str("error")
        if (!code.isNullOrEmpty()) {
            err.value = if (code == "not authorized") "Not authorized — admin role required." else code
        } else {
            fun rows(key: String) = d.arr(key)?.mapNotNull { it.asObj() } ?: emptyList()
            perDay.value = rows("per_day").map { PerDay(it.strOr("day"), it.intOr("n")) }
            perHour.value = rows("per_hour").map {
                PerHour(it.strOr("hour"), it.intOr("total"), it.intOr("failed"))
            }
            bySfu.value = rows("by_sfu").map { BySfuBar(it.strOr("sfu"), it.strOr("kind"), it.intOr("n")) }
            // A call with no recorded media counts under "none"; a missing SFU or end reason is a dash.
            recent.value = rows("recent").map {
                RecentCall(
                    it.strOr("ts"),
                    it.strOr("caller"),
                    it.strOr("callee"),
                    it.strOr("sfu", "\u2014"),
                    it.strOr("media", "none"),
                    it.strOr("end_reason", "\u2014"),
                    it.int_("duration_secs"),
                )
            }
            raw.value = d
            updatedAt.value = System.currentTimeMillis()
            err.value = null
        }
    } catch (e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        err.value = e.message ?: "Failed to load the dashboard"
    }
    // A cancelled load skips this, but only when the screen has left the composition.
    loading.value = false
}
