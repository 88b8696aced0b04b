package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One SFU edge as reported by "sfu.health". A new call can use it only when both armed and
 * accepting are true.
 */
private data class SfuEdge(
    val region: String,
    val label: String,
    val flag: String,
    val url: String,
    val place: String?,
    val ssh: String?,
    val role: String?,
    val armed: Boolean,
    val accepting: Boolean,
    val healthy: Boolean?,

    val lastError: String?,

    val lastCheckedAtMs: Long?,

    val rooms: Int,

    val lastTransitionAtMs: Long?,

    val lastTransitionActor: String?,

    val lastTransitionReason: String?,
)

private data class SfuAuditRow(
    val id: Long,

    val region: String,

    val action: String,

    val actor: String,

    val reason: String?,

    val createdAtMs: Long,
)

/**
 * A pending change: dim is "armed" or "accepting", and prev is the value before the toggle, so the
 * request sends !prev.
 */
private data class SfuConfirm(
    val region: String,

    val dim: String,

    val prev: Boolean,

    val label: String,
)

@Composable
fun AdminSfuControlScreen() {
    val edges = remember { mutableStateOf<List<SfuEdge>>(emptyList()) }
    val audit = remember { mutableStateOf<List<SfuAuditRow>>(emptyList()) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf<String?>(null) }
    val updatedAt = remember { mutableStateOf<Long?>(null) }
    val loading = remember { mutableStateOf(true) }
    val confirm = remember { mutableStateOf<SfuConfirm?>(null) }
    val reason = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    suspend fun fetchHealth() {
        try {
            val r = AdminIpc.call("sfu.health")
            if (!r.ok) {
                err.value = r.error
            } else {
                val d = r.data
                // A missing or non-list "edges" gives an empty list, and entries that are not maps
                // are dropped.
                val raw = d["edges"] as? List<*> ?: emptyList<Any>()
                edges.value = raw.mapNotNull { it as? Map<*, *> }.map { e ->
                    SfuEdge(
                        region = (e["region"] as? String).orEmpty(),
                        label = (e["label"] as? String).orEmpty(),
                        flag = (e["flag"] as? String).orEmpty(),
                        url = (e["url"] as? String).orEmpty(),
                        place = e["place"] as? String,
                        ssh = e["ssh"] as? String,
                        role = e["role"] as? String,
                        armed = (e["armed"] as? Boolean) ?: true,
                        accepting = (e["accepting"] as? Boolean) ?: true,
                        healthy = if (e.containsKey("healthy")) e["healthy"] as? Boolean
                            else null,
                        lastError = e["lastError"] as? String,
                        lastCheckedAtMs = AdminTime.num(e["lastCheckedAt"]),
                        rooms = AdminTime.num(e["rooms"])?.toInt() ?: 0,
                        lastTransitionAtMs = AdminTime.num(e["lastTransitionAt"]),
                        lastTransitionActor = e["lastTransitionActor"] as? String,
                        lastTransitionReason = e["lastTransitionReason"] as? String,
                    )
                }
                updatedAt.value = AdminTime.num(d["updated_at"])
            }
        } catch (e: Exception) {
            err.value = e.message ?: "Failed to load"
        } finally {
            // Clears the loading state after the first attempt whether it succeeded, failed or
            // threw.
            loading.value = false
        }
    }

    suspend fun fetchAudit() {
        try {
            // Only the 50 most recent rows are requested. A failed or non-ok response leaves the
            // previous rows on screen.
            val r = AdminIpc.call("sfu.audit", mapOf("limit" to 50L))
            if (r.ok) {
                val raw = r.data["audit"] as? List<*> ?: emptyList<Any>()
                audit.value = raw.mapNotNull { it as? Map<*, *> }.map { a ->
                    SfuAuditRow(
                        id = AdminTime.num(a["id"])?.toLong() ?: 0L,
                        region = (a["region"] as? String).orEmpty(),
                        action = (a["action"] as? String).orEmpty(),
                        actor = (a["actor"] as? String).orEmpty(),
                        reason = a["reason"] as? String,
                        createdAtMs = AdminTime.num(a["createdAt"]) ?: 0L,
                    )
                }
            }
        } catch (_: Exception) {
            // keep prior audit
        }
    }

    /**
     * Health loads before audit, so edges appear first.
     */
    LaunchedEffect(Unit) {
        fetchHealth()
        fetchAudit()
    }
    LaunchedEffect(Unit) {
        // Gently poll health unless an action or confirmation is in flight.
        while (true) {
            delay(12_000)
            // Polls every 12 s, but only while no dialog is open and no change is in flight, so
            // the server's state never overwrites an optimistic flip.
            if (confirm.value == null && busy.value == null) fetchHealth()
        }
    }

    // Applies a rotation change on one dimension ("armed" | "accepting").
    fun applyConfirmed(c: SfuConfirm) {
        // Clearing confirm first closes the dialog. Together with busy, it is what the poller
        // checks before refetching.
        confirm.value = null
        // The reason is read once, before launching. A blank or whitespace-only reason is left out
        // of the request rather than sent empty.
        val r = reason.value.trim()
        scope.launch {
            val region = c.region
            busy.value = region
            err.value = ""
            // Optimistic flip; rolled back if the change fails.
            edges.value = edges.value.map {
                if (it.region != region) it
                else if (c.dim == "armed") it.copy(armed = !c.prev)
                else it.copy(accepting = !c.prev)
            }
            try {
                // The dimension name ("armed" or "accepting") is used directly as the argument
                // key, with the new value !prev.
                val args = mutableMapOf<String, Any?>(
                    "region" to region,
                    c.dim to !c.prev,
                )
                if (r.isNotEmpty()) args["reason"] = r
                val res = AdminIpc.call("sfu.rotate", args)
                if (!res.ok) {
                    err.value = res.error
                    // Roll back the optimistic flip.
                    edges.value = edges.value.map {
                        if (it.region != region) it
                        else if (c.dim == "armed") it.copy(armed = c.prev)
                        else it.copy(accepting = c.prev)
                    }
                }
            } catch (e: Exception) {
                err.value = e.message ?: "Change failed"
                edges.value = edges.value.map {
                    if (it.region != region) it
                    else if (c.dim == "armed") it.copy(armed = c.prev)
                    else it.copy(accepting = c.prev)
                }
            } finally {
                busy.value = null
            }
            // Runs after both success and failure, so the audit list reflects whatever the server
            // recorded.
            fetchAudit()
        }
    }

    /**
     * Counts edges that can take new calls: both armed and accepting. onToggle reads this value as
     * of the last composition.
     */
    val armedCount = edges.value.count { it.armed && it.accepting }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .background(AdminColors.bg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        SfuHeader(
            updated = updatedAt.value,
            armedCount = armedCount,
            total = edges.value.size,
            onRefresh = { scope.launch { fetchHealth() } },
        )
        Spacer(Modifier.height(12.dp))

        // Shown only after loading finishes with at least one edge and none both armed and
        // accepting.
        if (armedCount == 0 && edges.value.isNotEmpty() && !loading.value) {
            NoRotationBanner()
            Spacer(Modifier.height(12.dp))
        }
        if (err.value.isNotEmpty()) {
            SfuErrorBanner(err.value)
            Spacer(Modifier.height(12.dp))
        }

        // The placeholder appears only on the first load. Later refreshes keep the existing cards
        // visible.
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

        if (edges.value.isNotEmpty()) {
            SfuSectionTitle("EDGES · arm / disarm · accept / reject new calls")
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                edges.value.forEach { e ->
                    EdgeCard(
                        e = e,
                        busy = busy.value == e.region,
                        onToggle = { dim ->
                            val prev = if (dim == "armed") e.armed else e.accepting
                            val c = SfuConfirm(region = e.region, dim = dim, prev = prev, label = e.label)
                            // Taking the last in-rotation edge out needs a hard confirm.
                            if (prev && armedCount <= 1 && e.armed && e.accepting) {
                                // Only an edge that is both armed and accepting counts toward
                                // armedCount, so this dialog appears only when the toggle would
                                // drop that count from 1 to 0. Every other toggle applies at once
                                // without a reason.
                                reason.value = ""
                                // The reason is reset each time the dialog opens, so an earlier
                                // reason is not carried into a new confirmation.
                                confirm.value = c
                            } else {
                                applyConfirmed(c)
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Audit regions match edges case-insensitively, falling back to the raw region when no
            // edge matches.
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
                TextButton(onClick = { applyConfirmed(c) }) {
                    Text(
                        if (c.dim == "armed") "Disarm anyway"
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
                    val verb = if (c.dim == "armed") "Disarming" else "Rejecting new calls on"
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
                        // Placeholder shown only while the field is empty. It sits under the text
                        // field in the same Box.
                        if (reason.value.isEmpty()) {
                            Text(
                                text = "Reason (optional — logged to audit)",
                                color = AdminColors.faint,
                                fontSize = 13.sp,
                            )
                        }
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
