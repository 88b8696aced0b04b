/*
 * Starts an outgoing call from a CallManager. It records the call on the server, arms call key
 * material for the callee, sends the invite over the signal channel and a push notification, then
 * starts the ring and connect timers and media setup. Any failure other than the notification
 * sends the call to endCallFailover.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun CallManager.runStartCall(cid: String, type: String, callee: String) {
    try {
        val rpcArgs = mapOf(
            "p_call_id" to JsonPrimitive(cid), "p_type" to JsonPrimitive(type),
            "p_caller" to JsonPrimitive(myHandle), "p_callee" to JsonPrimitive(callee))
        // ensureOk makes a rejected start record abort the call before any key work or invite is
        // sent.
        SupabaseAPI.ensureOk(SupabaseAPI.http.request(
            "${VaultConfig.supabaseURL}/rest/v1/rpc/vault_record_call_start") {
            contentType(ContentType.Application.Json); setBody(JsonObject(rpcArgs))
            SupabaseAPI.authedHeaders(this@request); method = HttpMethod.Post })

        // Key-establish BEFORE invite; fail CLOSED (do not ring) if it can't be armed.
        val envMap = try {
            prepareOutgoingCallSecurity(listOf(callee))
        } catch (e: Throwable) {
            // The rethrow lets the outer catch still fail the call over after the user has been
            // told.
            showSecureCallUnavailable(); throw e
        }
        recordCallSecurity(cid)

        VaultSignalChannel.send("vault_invite_$callee", "call:invite", buildJsonObject {
            put("callId", cid); put("type", type)
            put("e2eeCap", callE2EE)
            // The key envelope is added only when envMap holds an entry for this callee; otherwise
            // the invite carries none.
            envMap[callee]?.let { put("callKeyEnv", it) }
        })
        // A failed call notification does not abort the call.
        try {
            SupabaseAPI.ensureOk(SupabaseAPI.http.request(
                "${VaultConfig.supabaseURL}/functions/v1/notify-call") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("target_handle", callee); put("call_id", cid); put("kind", type)
                    put("e2ee_cap", callE2EE)
                    envMap[callee]?.let { put("call_key_env", it) } })
                SupabaseAPI.authedHeaders(this@request); method = HttpMethod.Post })
        } catch (_: Throwable) {}
        // The ring timeout runs in its own coroutine, so establishMedia below does not wait on it.
        scope.launch { armRingTimeout(cid) }
        establishMedia(cid)
        // The connect timer is armed only after establishMedia returns without throwing.
        armConnectTimeout(cid)
    } catch (e: Throwable) {
        ev("startCall connect failed: ${e.message}")
        SentryLogcatAdapter.e("CallManager", "startCall connect failed", e)
        endCallFailover("connect_failed")
    }
}
