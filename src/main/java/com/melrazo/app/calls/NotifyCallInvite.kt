/*
 * Sends a call invite notification for one target handle to a server function. The JSON body is
 * built from the constructor values, the snapshot fields, and CallManager's current media kind and
 * E2EE setting.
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class NotifyCallInvite(private val target: String, private val cid: String, private val snapshot: GroupCallSnapshot, private val pushEnvelope: String?) {
    suspend operator fun invoke() {
        // Any thrown error, including one from ensureOk, is caught and discarded, so callers get
        // no signal that the notification failed.
        runCatching {
            val body = buildJsonObject {
                put("target_handle", target)
                put("call_id", cid)
                put("kind", CallManager.callMediaKind)
                put("call_kind", snapshot.kind)
                put("e2ee_cap", CallManager.callE2EE)
                // Optional fields are added only when they are non-null, so a missing envelope,
                // group id or title leaves that key out of the body entirely.
                pushEnvelope?.let { put("call_key_env", it) }; snapshot.group_id?.let { put("group_id", it) }; snapshot.title?.let { put("title", it) }
            }
            val builder = HttpRequestBuilder().apply {
                url("${VaultConfig.supabaseURL}/functions/v1/notify-call")
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
                method = HttpMethod.Post
            }
            val response = HttpStatement(builder, SupabaseAPI.http).execute()
            SupabaseAPI.ensureOk(response)
            response.body<Unit>()
        }
    }
}
