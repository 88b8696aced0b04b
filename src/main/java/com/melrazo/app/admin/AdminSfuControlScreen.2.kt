package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

private fun getEdges(edges: MutableState<List<SfuEdge>>): List<SfuEdge> = edges.value

private fun getAuditRows(auditRows: MutableState<List<SfuAuditRow>>): List<SfuAuditRow> =
    auditRows.value

private fun getError(error: MutableState<String>): String = error.value

private fun getPendingRegion(pendingRegion: MutableState<String?>): String? = pendingRegion.value

private fun getLastUpdated(lastUpdated: MutableState<Long?>): Long? = lastUpdated.value

private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(
    loading: MutableState<Boolean>,
    v: Boolean,
) {
    loading.value = v
}

private fun getConfirm(confirm: MutableState<SfuConfirm?>): SfuConfirm? = confirm.value

private fun getDetail(detail: MutableState<String?>): String? = detail.value

internal suspend fun fetchHealth(
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    edges: MutableState<List<SfuEdge>>,
    lastUpdated: MutableState<Long?>,
) {
    try {
        val res = AdminApi.rpcObject("vault_admin_sfu_health")
        // On an error code, the edges and last-updated time keep their previous values.
        res.str("error")?.takeIf { it.isNotEmpty() }?.let { code ->
            setError(
                error,
                if (code == "not authorized") "Not authorized — admin role required." else code,
            )
            setLoading(loading, false)
            return
        }
        val parsed = res.arr("edges")
            ?.mapNotNull { (it as? JsonObject)?.let(::parseEdge) } ?: emptyList()
        setEdges(edges, parsed)
        setError(error, "")
        setLastUpdated(lastUpdated, System.currentTimeMillis())
        setLoading(loading, false)
    } catch (e: Throwable) {
        setError(error, e.message ?: "Failed to load SFU state")
        setLoading(loading, false)
    }
}

// Loads the most recent control audit rows. Failures are ignored and
// the previous rows stay.
private suspend fun fetchAudit(auditRows: MutableState<List<SfuAuditRow>>) {
    try {
        val arr =
            AdminApi.selectArray(
                table = "sfu_control_audit",
                select = "ts,actor_handle,region,action,reason,new_armed,new_accepting",
                orderBy = "ts.desc",
                limit = 12,
            )
        val rows = arr.mapNotNull { (it as? JsonObject)?.let(::parseAudit) }
        setAuditRows(auditRows, rows)
    } catch (e: Throwable) {
        // leave the previous rows
    }
}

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
    // Set before the request and cleared on every exit (success, error code or exception), so a
    // region is only pending while its write is in flight.
    setPendingRegion(pendingRegion, region)
    // A reason that is empty or only whitespace is sent as JSON null.
    val reason = rawReason?.trim()?.takeIf { it.isNotEmpty() }
    // Each key is always present; a null armed or accepting goes as JSON null, not omitted.
    val params =
        mapOf(
            "p_region" to JsonPrimitive(region),
            "p_armed" to (armed?.let { JsonPrimitive(it) } ?: JsonNull),
            "p_accepting" to (accepting?.let { JsonPrimitive(it) } ?: JsonNull),
            "p_reason" to (reason?.let { JsonPrimitive(it) } ?: JsonNull),
        )
    try {
        val res = AdminApi.rpcObject("vault_admin_set_sfu_state", params)
        setPendingRegion(pendingRegion, null)
        res.str("error")?.takeIf { it.isNotEmpty() }?.let { code ->
            setError(
                error,
                if (code == "not authorized") "Not authorized — admin role required." else code,
            )
            // Audit rows are reloaded only after a write that returned no error code.
            return
        }
        setError(error, "")
        val returnedRegion = res.str("region")
        val updated =
            edges.value.toMutableList()
        // Regions are matched ignoring case with Locale.ROOT. If the response has no region or
        // none matches, the local edges stay as they were.
        val idx =
            updated.indexOfFirst {
                returnedRegion != null &&
                    it.region.lowercase(Locale.ROOT) == returnedRegion.lowercase(Locale.ROOT)
            }
        if (idx >= 0) {
            val prev = updated[idx]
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
        setPendingRegion(pendingRegion, null)
        setError(error, e.message ?: "Write failed")
    }
}

private suspend fun apply(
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
