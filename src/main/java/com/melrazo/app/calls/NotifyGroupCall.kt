/*
 * Sends a best-effort push notification for a group call by posting a JSON body to the notify-call
 * function; any exception thrown while building, sending or checking the request is swallowed, so
 * callers never see a failure.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Best-effort push notify for GROUP calls. [target] is the recipient handle. */
suspend fun notifyGroupCall(
    target: String,
    cid: String,
    snapshot: GroupCallSnapshot,
    secureInvites: Map<String, String>,
) {
    try {
        val body = buildJsonObject {
            put("target_handle", target)
            put("call_id", cid)
            put("kind", CallManager.callMediaKind)
            put("call_kind", snapshot.kind)
            put("e2ee_cap", CallManager.callE2EE)
            // Only the recipient's own entry from secureInvites is sent; with no entry for target,
            // call_key_env is left out.
            secureInvites[target]?.let { put("call_key_env", it) }
            // Null snapshot fields are omitted entirely rather than sent as JSON null.
            snapshot.group_id?.let { put("group_id", it) }
            snapshot.title?.let { put("title", it) }
        }
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/notify-call") {
            contentType(ContentType.Application.Json)
            setBody(body)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
    } catch (_: Throwable) {}
}
