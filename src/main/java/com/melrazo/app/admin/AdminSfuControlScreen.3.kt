package com.melrazo.app.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ============================================================================
//  SFU control
// ============================================================================

// Flips one dimension ("armed" or "accepting") of an edge. Taking a serving
// edge out of service at level 1 or below first asks for a confirmed reason;
// every other change is applied right away.
private fun requestToggle(
    level: Int,
    scope: CoroutineScope,
    reason: MutableState<String>,
    confirm: MutableState<SfuConfirm?>,
    busy: MutableState<String>,
    err: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    audit: MutableState<List<SfuAuditRow>>,
    e: SfuEdge,
    dim: String,
) {
    val next = if (dim == "armed") !e.armed else !e.accepting
    val wasServing = e.armed && e.accepting
    val nextArmed = if (dim == "armed") next else e.armed
    val nextAccepting = if (dim == "accepting") next else e.accepting
    // Only a change that ends serving needs confirming. For example, disarming an armed, accepting
    // edge at level 1 asks first, while making an edge serve again never does.
    if (wasServing && !(nextArmed && nextAccepting) && level <= 1) {
        // Open the dialog with an empty reason so text from an earlier confirmation is not reused.
        reason.value = ""
        confirm.value = SfuConfirm(e.region, e.label, dim, next)
    } else {
        scope.launch {
            // Unconfirmed changes carry no reason.
            applyToggle(busy, err, edges, audit, e.region, dim, next, null)
        }
    }
}

/**
 * Applies a confirmed change with the reason typed for it, closing the dialog first.
 */
private fun applyConfirmed(
    scope: CoroutineScope,
    reason: MutableState<String>,
    confirm: MutableState<SfuConfirm?>,
    busy: MutableState<String>,
    err: MutableState<String>,
    edges: MutableState<List<SfuEdge>>,
    audit: MutableState<List<SfuAuditRow>>,
    c: SfuConfirm,
) {
    // Read the reason before it is cleared below; the launched coroutine gets this copy, not the
    // emptied field.
    val r = reason.value
    confirm.value = null
    reason.value = ""
    scope.launch {
        applyToggle(busy, err, edges, audit, c.region, c.dim, c.next, r)
    }
}

@Composable
private fun SfuDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AdminColors.border),
    )
}
