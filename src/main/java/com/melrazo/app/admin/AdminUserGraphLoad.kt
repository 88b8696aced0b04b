/*
 * Exposes the admin user-graph load as a suspend function that forwards all eleven state holders,
 * unchanged, to adminUserGraphScreenLoad.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray

/**
 * Arguments are forwarded by position, so callers must keep this parameter order; the result is
 * whatever adminUserGraphScreenLoad returns.
 */
suspend fun adminUserGraphLoad(
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    nodes: MutableState<JsonArray>,
    inviteEdges: MutableState<JsonArray>,
    contactEdges: MutableState<JsonArray>,
    members: MutableState<Int>,
    invites: MutableState<Int>,
    contacts: MutableState<Int>,
    defaultApplied: MutableState<Boolean>,
    showContacts: MutableState<Boolean>,
    nonce: MutableState<Int>,
) = adminUserGraphScreenLoad(
    error, loading, nodes, inviteEdges, contactEdges, members, invites,
    contacts, defaultApplied, showContacts, nonce,
)
