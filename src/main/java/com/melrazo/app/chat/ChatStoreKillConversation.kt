package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Asks the server to destroy a conversation through the
 * `vault_kill_conversation` RPC. Failures are ignored.
 */
suspend fun killConversation(cid: String) {
    // Any exception here, including a non-OK status or a bad reply, is caught, so callers never
    // learn whether the conversation was destroyed.
    try {
        // PostgREST matches RPC arguments by JSON key name.
        val payload = mapOf("p_conversation_id" to JsonPrimitive(cid))
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_kill_conversation") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(payload))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        response.body<Unit>()
    } catch (e: Throwable) {
        // Best-effort call; errors are swallowed.
    }
}
