package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/**
 * The admin console's Catalogue tab: each provider's AI models, filtered by status, with the latest
 * catalogue changes below. Tapping a model opens its details and the button that retires it or lists
 * it again; retiring asks first.
 */
@Composable
fun AdminModelCatalogueScreen() {
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val models = remember { mutableStateOf<List<CatalogueModel>>(emptyList()) }
    val updatedAt = remember { mutableStateOf<Long?>(null) }
    val audit = remember { mutableStateOf<List<ModelAuditRow>>(emptyList()) }
    val selected = remember { mutableStateOf<CatalogueModel?>(null) }
    val confirm = remember { mutableStateOf<CatalogueConfirm?>(null) }
    val filter = remember { mutableStateOf(CatalogueFilter.All) }
    val scope = rememberCoroutineScope()
    val onRefresh = CatalogueRefreshAction(scope, err, loading, models, updatedAt, audit)
    val onAction = CatalogueModelAction(scope, err, loading, models, updatedAt, audit, selected)
    LaunchedEffect(Unit) { CatalogueLoader(err, loading, models, updatedAt, audit)() }

    // A model with a status other than listed or retired shows only under ALL.
    val shown = models.value.filter {
        when (filter.value) {
            CatalogueFilter.All -> true
            CatalogueFilter.Listed -> it.status == "listed"
            CatalogueFilter.Retired -> it.status == "retired"
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().background(AdminColors.bg),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                Modifier.padding(horizontal = 14.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CatalogueFilter.values().forEach { f ->
                    // Each filter's count is of all models, whichever filter is picked.
                    val n = if (f == CatalogueFilter.All) {
                        models.value.size
                    } else {
                        models.value.count { it.status == f.name.lowercase() }
                    }
                    Text(
                        "${f.label} ($n)",
                        color = if (filter.value == f) AdminColors.gold else AdminColors.faint,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { filter.value = f }
                            .padding(end = 14.dp),
                    )
                }
                Text(
                    "↻",
                    color = AdminColors.dim,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onRefresh() },
                )
            }
        }
        // The error stays above the list until a later load of the list succeeds.
        err.value?.let { e -> item { ErrorBanner(e)(this) } }
        // A reload keeps the list on screen, so "Loading…" shows only while there is none.
        if (loading.value && models.value.isEmpty()) {
            item {
                Text("Loading…", color = AdminColors.faint, fontSize = 12.sp, modifier = Modifier.padding(14.dp))
            }
        }
        items(shown, key = { it.id }) { m ->
            val open = selected.value?.id == m.id
            AdminCard(
                Modifier
                    .padding(horizontal = 14.dp)
                    // One card is open at a time; tapping the open one closes it.
                    .clickable { selected.value = if (open) null else m },
                accent = if (m.status == "listed") AdminColors.green else AdminColors.red,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        m.label,
                        color = AdminColors.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        m.status.uppercase(),
                        color = if (m.status == "listed") AdminColors.green else AdminColors.red,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // A paid model with no cost set shows 0 credits.
                Text(
                    "${m.id} · ${if (m.isFree) "free" else "${m.creditCost ?: 0} credits"}" +
                        (if (m.watchHold) " · watch hold" else ""),
                    color = AdminColors.dim,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                if (open) {
                    m.note?.let { Text(it, color = AdminColors.faint, fontSize = 11.sp) }
                    Text(
                        "sort ${m.sortOrder} · ${if (m.listable) "listable" else "not listable"}",
                        color = AdminColors.faint,
                        fontSize = 11.sp,
                    )
                    Text(
                        if (m.status == "listed") "RETIRE" else "LIST AGAIN",
                        color = AdminColors.gold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .background(AdminColors.gold.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .clickable {
                                // Retiring hides the model from members, so it asks first.
                                if (m.status == "listed") {
                                    confirm.value = CatalogueConfirm(m.provider, m.modelId, m.label)
                                } else {
                                    onAction(m)
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
        // The audit covers every model's changes, whatever the filter.
        item { AdminSectionHeader("AUDIT", Modifier.padding(horizontal = 14.dp)) }
        items(audit.value) { a ->
            Row(Modifier.padding(horizontal = 14.dp)) {
                Text(
                    a.ts.take(16).replace('T', ' '),
                    color = AdminColors.dim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "@${a.actor} ${a.action} ${a.provider}/${a.modelId} ${a.prevStatus} → ${a.newStatus}" +
                        (if (a.reason.isNotEmpty()) " · ${a.reason}" else ""),
                    color = AdminColors.text,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }

    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm.value = null
                        // Looked up again by provider and id: the list may have reloaded while the
                        // dialog was open, and a model gone since is left alone.
                        models.value
                            .firstOrNull { it.provider == c.provider && it.modelId == c.modelId }
                            ?.let { onAction(it) }
                    },
                ) { Text("Retire", color = AdminColors.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = null }) { Text("Cancel", color = AdminColors.dim) }
            },
            title = { Text("Retire ${c.label}?", fontWeight = FontWeight.Bold) },
            text = { Text("Members can no longer pick it; chats using it move to their default model.") },
            containerColor = AdminColors.surface,
            titleContentColor = AdminColors.text,
            textContentColor = AdminColors.dim,
        )
    }
}

/** Reads the catalogue, in its sort order. On a failure the list already shown stays. */
internal suspend fun fetchList(
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    models: MutableState<List<CatalogueModel>>,
    updatedAt: MutableState<Long?>,
) {
    loading.value = true
    try {
        val arr = AdminApi.selectArray(
            table = "model_catalog",
            select = "provider,model_id,label,status,listable,watch_hold,note,credit_cost,is_free,sort_order",
            order = "sort_order.asc",
        )
        models.value = arr.mapNotNull { it.asObj() }.map {
            // A model with no label shows its id; one with no status counts as listed.
            CatalogueModel(
                it.strOr("provider"),
                it.strOr("model_id"),
                it.str("label") ?: it.strOr("model_id"),
                it.strOr("status", "listed"),
                it.boolOr("listable"),
                it.boolOr("watch_hold"),
                it.str("note"),
                it.int_("credit_cost"),
                it.boolOr("is_free"),
                it.intOr("sort_order"),
            )
        }
        updatedAt.value = System.currentTimeMillis()
        err.value = null
    } catch (e: Throwable) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        err.value = e.message ?: "Failed to load the catalogue"
    }
    loading.value = false
}

/** Reads the latest 20 catalogue changes, newest first. A failure leaves the previous rows. */
internal suspend fun fetchAudit(audit: MutableState<List<ModelAuditRow>>) {
    runCatching {
        AdminApi.selectArray(
            table = "model_catalog_audit",
            select = "ts,actor_handle,provider,model_id,action,prev_status,new_status,reason",
            order = "ts.desc",
            limit = 20,
        )
    }.onSuccess { arr ->
        audit.value = arr.mapNotNull { it.asObj() }.map {
            ModelAuditRow(
                it.strOr("ts"),
                it.strOr("actor_handle", "?"),
                it.strOr("provider"),
                it.strOr("model_id"),
                it.strOr("action"),
                it.strOr("prev_status"),
                it.strOr("new_status"),
                it.strOr("reason"),
            )
        }
    }
}

/** Reloads the list and then the audit in [scope], for the ↻ button. */
internal fun runCatalogueRefresh(
    scope: CoroutineScope,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    models: MutableState<List<CatalogueModel>>,
    updatedAt: MutableState<Long?>,
    audit: MutableState<List<ModelAuditRow>>,
) {
    scope.launch { CatalogueLoader(err, loading, models, updatedAt, audit)() }
}

/** Lists a retired model again or retires a listed one, then reloads list and audit. */
internal fun runCatalogueModelAction(
    scope: CoroutineScope,
    err: MutableState<String?>,
    loading: MutableState<Boolean>,
    models: MutableState<List<CatalogueModel>>,
    updatedAt: MutableState<Long?>,
    audit: MutableState<List<ModelAuditRow>>,
    selected: MutableState<CatalogueModel?>,
    m: CatalogueModel,
) {
    scope.launch {
        // Any status but listed is listed again, matching the card's LIST AGAIN button.
        val next = if (m.status == "listed") "retired" else "listed"
        try {
            val res = AdminApi.rpcObject(
                "vault_admin_set_model_status",
                mapOf(
                    "p_provider" to JsonPrimitive(m.provider),
                    "p_model_id" to JsonPrimitive(m.modelId),
                    "p_status" to JsonPrimitive(next),
                ),
            )
            // A refused change comes back as an error field, not an HTTP failure; nothing reloads.
            val code = res.str("error")
            if (!code.isNullOrEmpty()) {
                err.value = if (code == "not authorized") "Not authorized — admin role required." else code
                return@launch
            }
            // The changed card closes; it may have left the filter it was shown under.
            selected.value = null
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            err.value = e.message ?: "Change failed"
            return@launch
        }
        CatalogueLoader(err, loading, models, updatedAt, audit)()
    }
}
