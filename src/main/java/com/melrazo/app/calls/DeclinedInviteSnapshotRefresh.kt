/*
 * Fetches a fresh group call snapshot for one call id through an authenticated RPC POST, then
 * applies it to CallManager and logs that the call continues after a declined invite.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * If the request, the status check or decoding fails, the result is null and the method returns
 * without changing anything.
 */
internal class DeclinedInviteSnapshotRefresh(private val cid: String) { suspend operator fun invoke() { val snap = runCatching {
                val builder = HttpRequestBuilder().apply {
                    url("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_group_call_snapshot")
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf("p_call_id" to JsonPrimitive(cid))))
                    SupabaseAPI.authedHeaders(this)
                    method = HttpMethod.Post
                }
                val response = HttpStatement(builder, SupabaseAPI.http).execute()
                SupabaseAPI.ensureOk(response)
                response.body<GroupCallSnapshot>()
            }.getOrNull() ?: return
            // Applying and logging share one runCatching, so if applyGroupSnapshot throws, the
            // error is swallowed and the log line is skipped.
            runCatching { CallManager.applyGroupSnapshot(snap); CallManager.ev("group invite declined — call continues") }
}
}
