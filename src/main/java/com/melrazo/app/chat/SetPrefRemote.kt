/*
 * Sends a conversation's pin and hide preferences to the vault_set_conversation_pref RPC. Only the
 * flags that were given go into the JSON body.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun setPrefRemote(
    cid: String,
    pinned: Boolean?,
    hidden: Boolean?
) {
    // Any failure, including a non-OK status from ensureOk, returns silently without telling the
    // caller; cancellation goes on to the caller.
    try {
        val body =
            mutableMapOf<String, JsonElement>("p_conversation_id" to JsonPrimitive(cid))
        // A null flag is left out of the body. For example, pinned = true with hidden = null sends
        // only p_conversation_id and p_pinned.
        if (pinned != null) body["p_pinned"] = JsonPrimitive(pinned)
        if (hidden != null) body["p_hidden"] = JsonPrimitive(hidden)
        // ensureOk checks the status, and the response body is never read.
        SupabaseAPI.http.post {
            url("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_set_conversation_pref")
            contentType(ContentType.Application.Json)
            setBody(JsonObject(body))
            SupabaseAPI.authedHeaders(this)
        }.let { SupabaseAPI.ensureOk(it) }
    } catch (e: Throwable) { if (e is CancellationException) throw e; return }
}
