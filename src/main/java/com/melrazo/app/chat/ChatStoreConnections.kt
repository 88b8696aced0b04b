package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// An RPC of the connection and settings calls; a non-2xx answer throws a SupabaseError.
internal suspend fun storeRpc(name: String, vararg args: Pair<String, JsonElement>): HttpResponse {
    val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$name") {
        contentType(ContentType.Application.Json)
        setBody(JsonObject(mapOf(*args)))
        SupabaseAPI.authedHeaders(this)
    }
    SupabaseAPI.ensureOk(response)
    return response
}

internal fun rpcArg(s: String?) = if (s == null) JsonNull else JsonPrimitive(s)

/// Pending requests in both directions; incoming ones feed the badge.
suspend fun ChatStore.refreshConnectionRequests() {
    val all = storeRpc("vault_my_connection_requests").body<List<ConnectionRequest>>()
    incomingRequests = all.filter { it.isIncoming }
    outgoingRequests = all.filterNot { it.isIncoming }
}
