package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Marks the conversation as read on the server through the
 * `vault_mark_read` RPC. Failures are ignored.
 */
suspend fun markRead(cid: String) {
    // Nothing escapes this block, so callers cannot tell whether the read mark was stored.
    try {
        val payload = mapOf("p_conversation_id" to JsonPrimitive(cid))
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_mark_read") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(payload))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        // Decodes the reply as a JSON array and discards it; a reply of another shape throws and
        // is swallowed.
        response.body<List<JsonElement>>()
    } catch (e: Throwable) {
        // Best-effort call; errors are swallowed.
    }
}
