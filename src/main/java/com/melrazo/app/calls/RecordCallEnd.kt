/*
 * Sends two JSON RPC posts to the Supabase REST endpoint in sequence: first the end reason for the
 * call id, then a diagnostic record carrying role, reason and the collected events. Each post has
 * its own try, so a failure in the first still lets the second run. Both use the shared client and
 * authed headers.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Records the call's end reason, then uploads the call's event transcript.
 * Both requests are best-effort: failures are swallowed.
 */
internal suspend fun recordCallEnd(cid: String, reason: String, role: String) {
    // Read once, before either request, and used only by the diagnostic post.
    val events: List<String> = CallManager.snapshotEvents()
    try {
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_record_call_end") {
            contentType(ContentType.Application.Json)
            setBody(
                JsonObject(
                    mapOf(
                        "p_call_id" to JsonPrimitive(cid),
                        "p_reason" to JsonPrimitive(reason),
                    ),
                ),
            )
            SupabaseAPI.authedHeaders(this)
        }
        // Any exception from this check or the body read falls into the catch below, leaving the
        // diagnostic post unaffected.
        SupabaseAPI.ensureOk(response)
        response.body<Unit>()
    } catch (t: Throwable) {
        // Best-effort.
    }
    try {
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_record_call_diag") {
            contentType(ContentType.Application.Json)
            setBody(
                JsonObject(
                    mapOf(
                        "p_call_id" to JsonPrimitive(cid),
                        "p_role" to JsonPrimitive(role),
                        "p_reason" to JsonPrimitive(reason),
                        "p_events" to JsonArray(events.map { JsonPrimitive(it) }),
                    ),
                ),
            )
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        response.body<Unit>()
    } catch (t: Throwable) {
        // Best-effort — never surface failures to the user.
    }
}
