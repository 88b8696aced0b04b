package com.melrazo.app.settings

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow
import com.melrazo.app.chat.MemberSearchResult
import com.melrazo.app.VaultApp
import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.uiMessage

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/// The settings screens' connection, handle and activity-log calls on the store.
/// Each one throws on failure unless it says otherwise.
private suspend fun storeRpc(name: String, vararg args: Pair<String, JsonElement>): HttpResponse {
    val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$name") {
        contentType(ContentType.Application.Json)
        setBody(JsonObject(mapOf(*args)))
        SupabaseAPI.authedHeaders(this)
    }
    SupabaseAPI.ensureOk(response)
    return response
}

private fun rpcArg(s: String?) = if (s == null) JsonNull else JsonPrimitive(s)

suspend fun ChatStore.acceptConnection(requestId: String) {
    storeRpc("vault_respond_connection", "p_request_id" to rpcArg(requestId), "p_accept" to JsonPrimitive(true))
    runCatching { refreshContacts() }
}

suspend fun ChatStore.rejectConnection(requestId: String) {
    storeRpc("vault_respond_connection", "p_request_id" to rpcArg(requestId), "p_accept" to JsonPrimitive(false))
}

suspend fun ChatStore.cancelConnection(requestId: String) {
    storeRpc("vault_cancel_connection", "p_request_id" to rpcArg(requestId))
}

/// Accepts the pending request that [handle] sent me.
suspend fun ChatStore.acceptConnectionFromHandle(handle: String) {
    storeRpc("vault_accept_connection_from_handle", "p_handle" to rpcArg(handle))
    runCatching { refreshContacts() }
}

suspend fun ChatStore.requestConnection(handle: String) {
    storeRpc("vault_request_connection", "p_handle" to rpcArg(handle), "p_source" to rpcArg("handle"))
}

suspend fun ChatStore.requestConnectionPhonebook(handle: String) {
    storeRpc("vault_request_connection", "p_handle" to rpcArg(handle), "p_source" to rpcArg("phonebook"))
}

/// Members whose handle starts with [prefix], with my connection state to each.
suspend fun ChatStore.searchMembers(prefix: String): List<MemberSearchResult> =
    storeRpc("vault_search_handles", "p_prefix" to rpcArg(ChatStore.normalizedHandle(prefix))).body()

/// Accounts whose phone hash is among [hashes]; each row names the hash it matched.
suspend fun ChatStore.discoverByPhoneHashesWithMatchedHash(hashes: List<String>): List<HandleMatchRow> =
    storeRpc("vault_discover_by_phone_hashes", "p_hashes" to JsonArray(hashes.map { JsonPrimitive(it) })).body()

suspend fun ChatStore.fetchActivityLog(limit: Int): List<ChatStore.ActivityItem> =
    storeRpc("vault_activity_log", "p_limit" to JsonPrimitive(limit)).body()

suspend fun ChatStore.deleteActivityItem(kind: String, itemId: String) {
    storeRpc("vault_hide_activity_item", "p_kind" to rpcArg(kind), "p_item_id" to rpcArg(itemId))
}

/// Like deleteActivityItem, but answers false instead of throwing.
suspend fun ChatStore.hideActivityItem(kind: String, itemId: String): Boolean =
    runCatching { deleteActivityItem(kind, itemId) }.isSuccess

suspend fun ChatStore.clearActivity() {
    storeRpc("vault_clear_activity")
}

/// Null when the handle is now [newHandle]; otherwise the member-facing reason.
suspend fun ChatStore.renameHandle(newHandle: String): String? = try {
    val handle = storeRpc("vault_rename_handle", "p_new_handle" to rpcArg(ChatStore.normalizedHandle(newHandle)))
        .body<JsonElement>().jsonPrimitive.content
    // The store, then the auth state, whose change moves the call runtime and push registration.
    configure(handle)
    VaultApp.instance.auth.renamed(handle)
    null
} catch (e: Throwable) {
    uiMessage(e, "Couldn't rename your handle. Please try again.")
}

/// A link that lets someone send me a connection request in one tap.
suspend fun ChatStore.fetchConnectLink(): String? =
    (storeRpc("vault_connect_link").body<JsonElement>() as? JsonPrimitive)?.content

suspend fun ChatStore.setDiscoverableByPhone(v: Boolean) {
    storeRpc("vault_set_discoverable_by_phone", "p_discoverable" to JsonPrimitive(v))
}

suspend fun ChatStore.isDiscoverableByPhone(): Boolean =
    storeRpc("vault_discoverable_by_phone").body<JsonElement>().jsonPrimitive.boolean
