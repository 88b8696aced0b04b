/*
 * Runs an admin screen that lists SFU edge nodes, lets an admin arm or disarm each edge and switch
 * whether it takes new calls, and shows recent audit rows. AdminSfuControlScreen holds all state
 * in remembered MutableState holders and passes them to plain helper functions that write into
 * them. fetchHealth fills the edges, the error, the loading flag and the update time, and
 * fetchAudit fills the audit rows. A toggle goes through requestToggle, which either opens a
 * hard-confirm dialog or launches applyChange and then applyState; applyState flips the edge
 * optimistically, calls the RPC, then reconciles with the reply or rolls back, and reloads the
 * audit rows. While a region is pending or a confirmation is open, the 12-second health poll skips
 * its turn.
 */
package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns every piece of screen state; each holder is remembered so it survives recomposition, and
 * the same holder objects are handed to the helpers below, which write results straight into them.
 */
@Composable
fun AdminSfuControlScreen() {
    val edges = remember { mutableStateOf<List<SfuEdge>>(emptyList()) }
    val audit = remember { mutableStateOf<List<SfuAuditRow>>(emptyList()) }
    val err = remember { mutableStateOf("") }
    // Region whose write is in flight, or null. EdgeCard marks a card busy when this equals its
    // region, and the poll skips while it is non-null.
    val busy = remember { mutableStateOf<String?>(null) }
    // Epoch milliseconds of the last successful health load; it stays null until one succeeds, and
    // while null the header hides its age text.
    val updatedAt = remember { mutableStateOf<Long?>(null) }
    // Starts true so the first frame shows "Loading…" rather than "No edges registered."
    val loading = remember { mutableStateOf(true) }
    // Non-null only while the hard-confirm dialog is open; it carries the region, label, field and
    // target value that the confirm button will apply.
    val confirm = remember { mutableStateOf<SfuConfirm?>(null) }
    // Text of the dialog's reason field; emptied when a dialog opens and again after confirming,
    // so each confirmation starts blank.
    val reason = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves first.
    LaunchedEffect(Unit) {
        adminSfuFetchHealthLaunch(err, loading, edges, updatedAt)
        fetchAudit(audit)
    }
    // Also keyed on Unit; the endless loop lives only as long as the screen, because leaving
    // composition cancels it at the delay.
    LaunchedEffect(Unit) {
        // Gently poll health unless an action or confirmation is in flight.
        while (true) {
            // A poll tick that falls while a dialog is open or a write is pending is simply
            // skipped, not queued; the next try comes 12 s later.
            delay(12_000)
            if (confirm.value == null && busy.value == null) adminSfuFetchHealthLaunch(err, loading, edges, updatedAt)
        }
    }

    // An edge counts only when both armed and accepting. For example, edges (armed, accepting),
    // (armed, not accepting) and (disarmed, accepting) give 1. The count feeds the header and the
    // confirm rule in requestToggle.
    val inRotation = edges.value.count { it.armed && it.accepting }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .background(AdminColors.bg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // Rebuilt on each recomposition from the current holders; the header's ↻ invokes it.
        val refresh = AdminSfuRefreshAction(scope, err, loading, edges, updatedAt)
        SfuHeader(
            stateMs = updatedAt.value,
            active = inRotation,
            total = edges.value.size,
            onRefresh = { refresh() },
        )
        Spacer(Modifier.height(12.dp))

        // The banner waits for loading to end and for at least one edge, so it never flashes
        // before the first load or when no edges are registered at all.
        if (inRotation == 0 && edges.value.isNotEmpty() && !loading.value) {
            NoRotationBanner()
            Spacer(Modifier.height(12.dp))
        }
        // Shown whenever an error is set, whatever the edge list holds; a later successful load or
        // write clears it.
        if (err.value.isNotEmpty()) {
            SfuErrorBanner(err.value)
            Spacer(Modifier.height(12.dp))
        }

        // Shown only before any edges have arrived; a refresh with edges already on screen keeps
        // the cards visible instead.
        if (loading.value && edges.value.isEmpty()) {
            Text(
                text = "Loading…",
                color = AdminColors.dim,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
            )
        }

        // With no edges, the empty-state text appears only once loading is over and no error is
        // set, so an error banner alone explains an empty list.
        if (edges.value.isNotEmpty()) {
            SfuSectionTitle("EDGES · arm / disarm · accept / reject new calls")
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                edges.value.forEach { e ->
                    EdgeCard(
                        edge = e,
                        busy = busy.value == e.region,
                        // Taking the last in-rotation edge out needs a hard confirm.
                        onToggle = { field -> requestToggle(inRotation, scope, reason, confirm, busy, err, edges, audit, e, field) },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Case-insensitive lookup from an audit row's region to the edge's label; a region
            // with no matching edge is shown as-is.
            val labelFor: (String) -> String = { region ->
                edges.value.firstOrNull { it.region.lowercase() == region.lowercase() }
                    ?.label ?: region
            }
            AuditCard(rows = audit.value, labelFor = labelFor)
        } else if (!loading.value && err.value.isEmpty()) {
            Text(
                text = "No edges registered.",
                color = AdminColors.dim,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        }

        // bottom breathing room
        Spacer(Modifier.height(24.dp))
    }

    // Hard-confirm modal.
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = { applyConfirmed(scope, reason, confirm, busy, err, edges, audit, c) }) {
                    // The button wording follows the field held in the confirmation: "armed" means
                    // a disarm, and any other field means rejecting new calls.
                    Text(
                        if (c.field == "armed") "Disarm anyway"
                        else "Reject anyway",
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = null }) { Text("Cancel") }
            },
            title = {},
            text = {
                Column {
                    // Chosen from the same field test as the button, so the sentence and the
                    // button always agree.
                    val verb = if (c.field == "armed") "Disarming" else "Rejecting new calls on"
                    Text(
                        text = "${c.label} is the only SFU still in rotation. $verb it " +
                            "means new calls will have no edge to route through and will " +
                            "fail to connect until you re-arm an edge. Calls already in " +
                            "progress are unaffected.",
                        color = AdminColors.dim,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AdminColors.surface2, RoundedCornerShape(8.dp))
                            .border(1.dp, AdminColors.border, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Placeholder drawn in the same Box as the field, underneath it, and shown
                        // only while nothing has been typed.
                        if (reason.value.isEmpty()) {
                            Text(
                                text = "Reason (required — logged to audit)",
                                color = AdminColors.faint,
                                fontSize = 13.sp,
                            )
                        }
                        // singleLine keeps the reason on one line, so Enter cannot add line breaks
                        // to the audit text.
                        BasicTextField(
                            value = reason.value,
                            onValueChange = { reason.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = AdminColors.text, fontSize = 13.sp),
                            singleLine = true,
                            cursorBrush = SolidColor(AdminColors.gold),
                        )
                    }
                }
            },
            containerColor = AdminColors.surface,
            titleContentColor = AdminColors.text,
            textContentColor = AdminColors.dim,
        )
    }
}

/**
 * Shared monospace family for the stat numbers and the audit columns, so digits line up.
 */
private val mono = FontFamily.Monospace

/**
 * Builds an SfuEdge from one health entry. A missing "stats" object becomes empty, so the counters
 * take intOr's default. The label falls back to the region and then "?". The arguments are
 * positional, so their order must match SfuEdge's constructor.
 */
private fun parseEdge(o: JsonObject): SfuEdge {
    val s = o.obj("stats") ?: JsonObject(emptyMap())
    return SfuEdge(
        o.str("region") ?: "?", o.str("label") ?: (o.str("region") ?: "?"),
        o.bool("armed") ?: false, o.bool("accepting") ?: false, o.str("host") ?: "",
        s.intOr("total"), s.intOr("total_1h"), s.intOr("media_yes"),
        s.intOr("failed"), s.intOr("avg_duration"),
    )
}

/**
 * Maps one audit row positionally; a missing ts or reason becomes an empty string, and missing
 * actor, region or action become "?".
 */
private fun parseAudit(o: JsonObject) = SfuAuditRow(
    o.str("ts") ?: "", o.str("actor_handle") ?: "?", o.str("region") ?: "?",
    o.str("action") ?: "?", o.str("reason") ?: "",
)

/**
 * Turns an epoch-ms timestamp into a coarse age using integer division. For example, 90 s gives
 * "1m ago" and 7,200 s gives "2h ago".
 */
private fun sfuRelTimeMs(ms: Long): String {
    // Clamped at zero, so a timestamp slightly in the future shows "0s ago", not a negative age.
    val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    return when { s < 60 -> "${s}s ago"; s < 3600 -> "${s / 60}m ago"; s < 86400 -> "${s / 3600}h ago"; else -> "${s / 86400}d ago" }
}
/**
 * Tries three ISO forms in turn: an instant with Z, a date-time with an explicit offset, and
 * finally a bare local date-time read as UTC. Returns null if all three fail.
 */
private fun sfuParseIsoMs(iso: String): Long? =
    runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
/**
 * Unparseable or empty timestamps render as an em dash instead of an age.
 */
private fun sfuRelTimeIso(iso: String): String = sfuParseIsoMs(iso)?.let(::sfuRelTimeMs) ?: "—"

/**
 * Order matters: disarmed wins over accepting. An edge with armed false and accepting true is
 * DISARMED, and only armed edges can be DRAINING or LIVE.
 */
private fun edgeStatus(e: SfuEdge): SfuEdgeStatus = when {
    !e.armed -> SfuEdgeStatus("DISARMED", AdminColors.red, "Out of rotation — excluded from all new-call routing")
    !e.accepting -> SfuEdgeStatus("DRAINING", AdminColors.orange, "No new calls · active calls keep running")
    else -> SfuEdgeStatus("LIVE", AdminColors.green, "In rotation — accepting new calls")
}

/**
 * A computed property, so each read builds a new 24×24 vector from the path data with a black
 * fill.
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

/**
 * Read helpers return the holder's current value; a read inside a composable subscribes that
 * composable to later changes.
 */
private fun getEdges(edges: MutableState<List<SfuEdge>>): List<SfuEdge> = edges.value

private fun getAuditRows(auditRows: MutableState<List<SfuAuditRow>>): List<SfuAuditRow> =
    auditRows.value

private fun getError(error: MutableState<String>): String = error.value

private fun getPendingRegion(pendingRegion: MutableState<String?>): String? = pendingRegion.value

private fun getLastUpdated(lastUpdated: MutableState<Long?>): Long? = lastUpdated.value

private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

/**
 * Writes the loading flag; fetchHealth calls this on every exit path so the spinner text never
 * sticks.
 */
private fun setLoading(
    loading: MutableState<Boolean>,
    v: Boolean,
) {
    loading.value = v
}

private fun getConfirm(confirm: MutableState<SfuConfirm?>): SfuConfirm? = confirm.value

private fun getDetail(detail: MutableState<String?>): String? = detail.value

/**
 * Loads all edges through the health RPC. On success it replaces the whole edge list, clears the
 * error and stamps the time. On an RPC error code or a thrown failure it keeps the old edges and
 * time and sets the error instead.
 */
internal suspend fun fetchHealth(
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    edges: MutableState<List<SfuEdge>>,
    lastUpdated: MutableState<Long?>,
) {
    try {
        val res = AdminApi.rpcObject("vault_admin_sfu_health")
        // A non-empty "error" field counts as failure even though the call returned; the "not
        // authorized" code is reworded, and any other code is shown verbatim.
        res.str("error")?.takeIf { it.isNotEmpty() }?.let { code ->
            setError(
                error,
                if (code == "not authorized") "Not authorized — admin role required." else code,
            )
            // Early return: edges and lastUpdated keep their previous values, so the cards stay on
            // screen under the error banner.
            setLoading(loading, false)
            return
        }
        // Entries that are not JSON objects are dropped. A missing "edges" array becomes an empty
        // list, which the screen shows as "No edges registered."
        val parsed = res.arr("edges")
            ?.mapNotNull { (it as? JsonObject)?.let(::parseEdge) } ?: emptyList()
        setEdges(edges, parsed)
        setError(error, "")
        // Stamped only here, so the header's age shows time since the last successful load, not
        // the last attempt.
        setLastUpdated(lastUpdated, System.currentTimeMillis())
        setLoading(loading, false)
    } catch (e: Throwable) {
        // Thrown failures land here too; the exception message is shown when present, otherwise a
        // generic text.
        setError(error, e.message ?: "Failed to load SFU state")
        setLoading(loading, false)
    }
}

// Loads the most recent control audit rows. Failures are ignored and
// the previous rows stay.
private suspend fun fetchAudit(auditRows: MutableState<List<SfuAuditRow>>) {
    try {
        // Newest 12 rows by ts, descending. new_armed and new_accepting are selected, but
        // parseAudit reads only five fields.
        val arr =
            AdminApi.selectArray(
                table = "sfu_control_audit",
                select = "ts,actor_handle,region,action,reason,new_armed,new_accepting",
                order = "ts.desc",
                limit = 12,
            )
        // Non-object entries are skipped; the new list replaces the old one completely.
        val rows = arr.mapNotNull { (it as? JsonObject)?.let(::parseAudit) }
        setAuditRows(auditRows, rows)
    } catch (e: Throwable) {
        // leave the previous rows
    }
}

/**
 * Writes one edge's state. Each of armed and accepting is either a target value or null, meaning
 * leave unchanged, and null becomes JSON null in the RPC call.
 */
private suspend fun applyState(
    pendingRegion: MutableState<String?>,
    error: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    auditRows: MutableState<List<SfuAuditRow>>,
    region: String,
    armed: Boolean?,
    accepting: Boolean?,
    rawReason: String?,
) {
    // Set before anything else so the card shows busy and the poll pauses for the whole write. It
    // holds a single region, so it tracks one write at a time.
    setPendingRegion(pendingRegion, region)
    // Optimistic flip of the region's edge, rolled back (a toggle negates its value) if the change
    // fails; the polling waits while the region is pending.
    val flip = { a: Boolean?, b: Boolean? ->
        setEdges(edges, edges.value.map { edge ->
            if (edge.region != region) edge else edge.copy(armed = a ?: edge.armed, accepting = b ?: edge.accepting)
        })
    }
    // Optimistic update: the card shows the target state before the server answers.
    flip(armed, accepting)
    // A reason that is blank after trimming is sent as JSON null rather than as an empty string.
    val reason = rawReason?.trim()?.takeIf { it.isNotEmpty() }
    val params =
        mapOf(
            "p_region" to JsonPrimitive(region),
            "p_armed" to (armed?.let { JsonPrimitive(it) } ?: JsonNull),
            "p_accepting" to (accepting?.let { JsonPrimitive(it) } ?: JsonNull),
            "p_reason" to (reason?.let { JsonPrimitive(it) } ?: JsonNull),
        )
    // Every exit path from here clears the pending region, whether the call succeeds, returns an
    // error code or throws.
    try {
        val res = AdminApi.rpcObject("vault_admin_set_sfu_state", params)
        // Cleared before the error check so a rejected write also releases the card and the poll.
        setPendingRegion(pendingRegion, null)
        res.str("error")?.takeIf { it.isNotEmpty() }?.let { code ->
            setError(
                error,
                if (code == "not authorized") "Not authorized — admin role required." else code,
            )
            // Rollback by negation. This restores the old value only because callers always send
            // the opposite of the current value. For example, armed true is sent as false, so
            // negating false restores true. A null dimension stays untouched.
            flip(armed?.not(), accepting?.not())
            return
        }
        // Success: the server's reply now overrides the optimistic values where it reports them.
        setError(error, "")
        val returnedRegion = res.str("region")
        val updated =
            edges.value.toMutableList()
        // Matches the reply's region case-insensitively with Locale.ROOT. If the reply has no
        // region, or no edge matches, idx is -1 and the optimistic state stays as shown.
        val idx =
            updated.indexOfFirst {
                returnedRegion != null &&
                    it.region.lowercase(Locale.ROOT) == returnedRegion.lowercase(Locale.ROOT)
            }
        if (idx >= 0) {
            val prev = updated[idx]
            // A field missing from the reply keeps the value already on the card.
            updated[idx] =
                prev.copy(
                    armed = res.bool("armed") ?: prev.armed,
                    accepting = res.bool("accepting") ?: prev.accepting,
                )
            setEdges(edges, updated)
        }
        // Reload the audit rows so the new action shows up.
        fetchAudit(auditRows)
    } catch (e: Throwable) {
        // Same cleanup as an RPC error code, but the message comes from the exception, and the
        // audit rows are not reloaded.
        setPendingRegion(pendingRegion, null)
        setError(error, e.message ?: "Write failed")
        flip(armed?.not(), accepting?.not())
    }
}

/**
 * Routes a single-field toggle: "armed" sets armed and leaves accepting alone, and any other field
 * name is treated as accepting.
 */
private suspend fun applyChange(
    pendingRegion: MutableState<String?>,
    error: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    auditRows: MutableState<List<SfuAuditRow>>,
    region: String,
    field: String,
    value: Boolean,
    reason: String?,
) = if (field == "armed") {
    applyState(pendingRegion, error, edges, auditRows, region, armed = value, accepting = null, rawReason = reason)
} else {
    applyState(pendingRegion, error, edges, auditRows, region, armed = null, accepting = value, rawReason = reason)
}

// ============================================================================
//  SFU control
// ============================================================================

// Flips one dimension ("armed" or "accepting") of an edge. Taking a serving
// edge out of service with one edge or none in rotation first asks for a confirmed reason;
// every other change is applied right away.
private fun requestToggle(
    inRotation: Int,
    scope: CoroutineScope,
    reason: MutableState<String>,
    confirm: MutableState<SfuConfirm?>,
    busy: MutableState<String?>,
    err: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    audit: MutableState<List<SfuAuditRow>>,
    e: SfuEdge,
    field: String,
) {
    // The target value is always the negation of the edge's current value, which the rollback in
    // applyState depends on.
    val next = if (field == "armed") !e.armed else !e.accepting
    // Serving means armed and accepting, the same test inRotation counts.
    val wasServing = e.armed && e.accepting
    val nextArmed = if (field == "armed") next else e.armed
    val nextAccepting = if (field == "accepting") next else e.accepting
    // Only a change that ends serving needs confirming. For example, disarming an armed, accepting
    // edge that is the only one in rotation asks first, while making an edge serve again never does.
    if (wasServing && !(nextArmed && nextAccepting) && inRotation <= 1) {
        // Cleared before the dialog opens, so text from an earlier confirmation never carries
        // over.
        reason.value = ""
        // No write happens here; the edge stays unchanged until the dialog's confirm button calls
        // applyConfirmed.
        confirm.value = SfuConfirm(e.region, e.label, field, next)
    } else {
        // Direct changes send a null reason. For example, with two edges in rotation, rejecting
        // calls on one is applied at once with no reason.
        scope.launch {
            applyChange(busy, err, edges, audit, e.region, field, next, null)
        }
    }
}

/**
 * Runs when the dialog is confirmed; the typed reason is sent as-is, and applyState trims it, or
 * turns it into null if blank.
 */
private fun applyConfirmed(
    scope: CoroutineScope,
    reason: MutableState<String>,
    confirm: MutableState<SfuConfirm?>,
    busy: MutableState<String?>,
    err: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    audit: MutableState<List<SfuAuditRow>>,
    c: SfuConfirm,
) {
    // Read before the field is cleared on the next lines, otherwise the launched write would send
    // an empty reason.
    val r = reason.value
    // Closing the dialog first re-enables the poll, which then waits again once applyState marks
    // the region pending.
    confirm.value = null
    reason.value = ""
    scope.launch {
        applyChange(busy, err, edges, audit, c.region, c.field, c.next, r)
    }
}

/**
 * One-pixel full-width rule in the border colour, used between toggles and between audit rows.
 */
@Composable
private fun SfuDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AdminColors.border),
    )
}

/**
 * Top row: title, optional age of the last load, the in-rotation count and a refresh button.
 */
@Composable
private fun SfuHeader(
    stateMs: Long?, active: Int, total: Int, onRefresh: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("SFU CONTROL", color = AdminColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // The age is worked out during composition, so it only advances when the header
        // recomposes, for example after a poll updates stateMs.
        if (stateMs != null) {
            Spacer(Modifier.width(8.dp))
            Text("state ${sfuRelTimeMs(stateMs)}", color = AdminColors.dim, fontSize = 10.sp)
        }
        // The weighted spacer takes all spare width, pushing the count and the button to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // Red only when no edge is in rotation, e.g. "0 of 3 in rotation"; any count above zero is
        // green.
        Text(
            "$active of $total in rotation",
            color = if (active > 0) AdminColors.green else AdminColors.red,
            fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        // A 30×28 dp tap target that calls onRefresh and shows the ↻ glyph centred.
        Box(
            modifier = Modifier
                .size(width = 30.dp, height = 28.dp)
                .background(AdminColors.surface2, RoundedCornerShape(8.dp))
                .border(1.dp, AdminColors.border, RoundedCornerShape(8.dp))
                .clickable { onRefresh() },
            contentAlignment = Alignment.Center
        ) { Text("↻", color = AdminColors.dim, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Full-width red warning; the screen shows it only when edges exist, loading is over and none are
 * in rotation.
 */
@Composable
private fun NoRotationBanner() {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
            .background(AdminColors.red.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .border(1.dp, AdminColors.red.copy(alpha = 0.27f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text("⚠", color = AdminColors.red, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(
            "No SFU edge is in rotation right now — new calls have nowhere to route and will fail " +
                "to connect. Calls already in progress are unaffected. Arm an edge below to restore service.",
            color = AdminColors.red, fontSize = 12.sp
        )
    }
}

/**
 * Shows the error text as given, in a tinted red box across the full width.
 */
@Composable
private fun SfuErrorBanner(message: String) {
    Text(message, color = AdminColors.red, fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth()
            .background(AdminColors.red.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .border(1.dp, AdminColors.red.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .padding(10.dp))
}

/**
 * Small bold dimmed heading with wide letter spacing, used above the edges and the audit card.
 */
@Composable
private fun SfuSectionTitle(title: String) {
    Text(
        title, color = AdminColors.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.6.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

// ── Edge card ───────────────────────────────────────────────────────────────
// One edge node: label and status tag, call statistics, and the armed and
// accepting toggles. `busy` dims the label and the toggles.
@Composable
private fun EdgeCard(edge: SfuEdge, busy: Boolean, onToggle: (String) -> Unit) {
    // Status label, colour and description come from edgeStatus, so a disarmed edge reads DISARMED
    // even if accepting is true.
    val status = edgeStatus(edge)
    // Share of calls with two-way media, in percent; null when there were no calls.
    val twoWay = if (edge.total > 0) (edge.mediaYes.toDouble() / edge.total * 100).roundToInt() else null
    // For example, 15 of 20 calls with media is 75% and green, 8 of 20 is 40% and gold, and 7 of
    // 20 is 35% and red.
    val twoWayColor = when {
        twoWay == null -> AdminColors.dim
        twoWay >= 70 -> AdminColors.green
        twoWay >= 40 -> AdminColors.gold
        else -> AdminColors.red
    }
    // The busy alpha applies to the edge label only; the toggles show busy through their own text.
    val alpha = if (busy) 0.6f else 1f
    Column(
        Modifier
            .adminTicket(status.color, 214.dp, radius = 20.dp)
            .padding(14.dp, 13.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                edge.label,
                color = AdminColors.text.copy(alpha = alpha),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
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
            // total fills "calls/24h" and total1h fills "active·1h"; two-way shows an em dash when
            // there were no calls.
            StatMini(edge.total.toString(), "calls/24h", AdminColors.text)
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
                // The armed pill is never locked; it is disabled only while this edge's write is
                // pending.
                SfuToggle(
                    edge.armed, busy, false,
                    "ARMED", "DISARMED", AdminColors.green,
                ) { onToggle("armed") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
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
                // The accepting pill lights only when the edge is both armed and accepting, and it
                // is locked while disarmed. A disarmed edge with accepting true therefore shows
                // REJECT and cannot be toggled.
                SfuToggle(
                    edge.armed && edge.accepting, busy, !edge.armed,
                    "ACCEPT", "REJECT", AdminColors.gold,
                ) { onToggle("accepting") }
            }
        }
    }
}

/**
 * A value over a label: the value is large, bold and monospaced in the given colour, and the label
 * is small and dimmed.
 */
@Composable
private fun StatMini(value: String, label: String, color: Color) {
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
    accent: Color,
    onClick: () -> Unit,
) {
    // Only locked fades the pill; while busy it stays at full opacity and just shows the ellipsis,
    // though clicks are ignored in both states.
    // The 50 is a percentage, so the ends stay fully round at whatever height the padding and
    // content give.
    val shape = RoundedCornerShape(50)
    // Outline and tint switch to the accent colour when lit; the clickable is turned off, not
    // hidden, when busy or locked.
    Row(
        modifier = Modifier
            .alpha(if (locked) 0.45f else 1f)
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
        // The track is the accent colour when lit and the border colour when off; contentAlignment
        // slides the knob to the end when lit and to the start when off.
        Box(
            modifier = Modifier
                .width(30.dp)
                .height(16.dp)
                .background(if (lit) accent else AdminColors.border,
                            RoundedCornerShape(8.dp)),
            contentAlignment = trackAlign,
        ) {
            // White 12 dp knob with 2 dp padding, so it fits inside the 16 dp track height.
            Box(
                modifier = Modifier
                    .padding(2.dp)
                    .size(12.dp)
                    .background(Color.White, CircleShape),
            )
        }

        // Busy takes priority over the state, so a pending write always shows the ellipsis
        // whatever the lit state is.
        Text(
            text          = if (busy) "…" else if (lit) onLabel else offLabel,
            color         = if (lit) accent else AdminColors.dim,
            fontSize      = 10.sp,
            fontWeight    = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}

// ── Audit row ────────────────────────────────────────────────────────────────
//
// Fixed-width columns. The action word is never ellipsized; actor, region and
// reason truncate with an ellipsis, and the reason takes the remaining width.
@Composable
private fun AuditRow(row: SfuAuditRow, regionLabel: (String) -> String) {
    // Matching ignores case; any action other than arm, accept, disarm or reject is drawn dimmed.
    val actionColor = when (row.action.lowercase(Locale.ROOT)) {
        "accept", "arm" -> AdminColors.green
        "disarm", "reject" -> AdminColors.red
        else -> AdminColors.dim
    }
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Age of the row, or an em dash when the timestamp cannot be parsed.
            Text(
                sfuRelTimeIso(row.ts),
                Modifier.width(52.dp),
                color = AdminColors.dim,
                fontSize = 11.sp,
                fontFamily = mono,
            )
            Text(
                row.actor,
                Modifier.width(66.dp),
                color = AdminColors.dim,
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows the edge label for the region via the screen's lookup, falling back to the raw
            // region text.
            Text(
                regionLabel(row.region),
                Modifier.width(46.dp),
                color = AdminColors.gold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                row.action.uppercase(Locale.ROOT),
                Modifier.width(56.dp),
                color = actionColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mono,
                maxLines = 1,
            )
            // An empty reason, as for actions applied without confirmation, shows an em dash.
            Text(
                row.reason.ifEmpty { "\u2014" },
                Modifier.weight(1f),
                color = AdminColors.dim,
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Every row, the last one included, is followed by a divider.
        Spacer(Modifier.height(8.dp))
        SfuDivider()
        Spacer(Modifier.height(8.dp))
    }
}

// The audit log under the edges: newest first, one AuditRow each.
@Composable
private fun AuditCard(rows: List<SfuAuditRow>, labelFor: (String) -> String) {
    SfuSectionTitle("AUDIT · recent changes")
    Spacer(Modifier.height(8.dp))
    AdminCard {
        // The placeholder and the forEach are independent; with no rows only the placeholder
        // draws, and otherwise only the rows.
        if (rows.isEmpty()) Text("No changes yet.", color = AdminColors.dim, fontSize = 12.sp)
        rows.forEach { AuditRow(it, labelFor) }
    }
}

// The ↻ button: reloads health in the screen's scope.
internal fun adminSfuRefreshHealth(
    scope: CoroutineScope, err: MutableState<String>, loading: MutableState<Boolean>, edges: MutableState<List<SfuEdge>>, updatedAt: MutableState<Long?>,
) = scope.launch {
    // Unlike the poll, this does not check for a pending write or an open dialog before loading.
    fetchHealth(err, loading, edges, updatedAt)
}

// One edge's text input: stores the entered text in the screen's input field.
internal fun adminSfuHandleEdgeInput(
    edge: SfuEdge, index: Int, scope: CoroutineScope, err: MutableState<*>, loading: MutableState<*>, edges: MutableState<*>,
    updatedAt: MutableState<*>, input: MutableState<String>, dialog: MutableState<*>, text: String,
) = setText(input, text)

/**
 * Write helpers assign the new value to the holder, which recomposes anything that read it.
 */
private fun setEdges(st: MutableState<List<SfuEdge>>, v: List<SfuEdge>) { st.value = v }

private fun setAuditRows(st: MutableState<List<SfuAuditRow>>, v: List<SfuAuditRow>) { st.value = v }

private fun setError(st: MutableState<String>, v: String) { st.value = v }

private fun setLastUpdated(st: MutableState<Long?>, v: Long?) { st.value = v }

private fun setPendingRegion(st: MutableState<String?>, v: String?) { st.value = v }

private fun setText(st: MutableState<String>, v: String) { st.value = v }

private fun setSearchText(st: MutableState<String>, v: String) { st.value = v }

private fun setSelectedId(st: MutableState<Long?>, v: Long?) { st.value = v }

private fun setConfirm(st: MutableState<SfuConfirm?>, v: SfuConfirm?) { st.value = v }

private fun setMessage(st: MutableState<String?>, v: String?) { st.value = v }
