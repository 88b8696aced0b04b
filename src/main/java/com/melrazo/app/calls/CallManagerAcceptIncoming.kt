package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel
import com.melrazo.app.push.PushTokenRegistry
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Accept an incoming call. Group calls join the roster first; encryption is
 * configured before any accept signal or confirm leaves the device.
 */
internal suspend fun CallManager.acceptIncoming(cid: String, peer: String?) {
    try {
        // Cold wake: never join, accept, confirm, or start media unless the
        // whole runtime is ready.
        val ready = withTimeoutOrNull(15_000) { awaitRuntimeReady() }
        // withTimeoutOrNull yields null after 15 s, so a timeout and a false result both fail here
        // and reach the outer catch.
        if (ready != true || appContext == null || myHandle.isBlank()) {
            throw IllegalStateException("Call runtime was not ready after cold wake")
        }
        if (isGroupCall) {
            val joinResponse = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_join_group_call") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_call_id" to JsonPrimitive(cid))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(joinResponse)
            applyGroupSnapshot(joinResponse.body<GroupCallSnapshot>())
        }
        // A failure here returns through endCall, not the outer catch, so endCallFailover never
        // runs for it.
        try {
            prepareIncomingCallSecurity(peer.orEmpty())
        } catch (e: Throwable) {
            // No incoming signal has been answered. Reject cleanly instead of
            // exposing the accept/join signals over an unverifiable path.
            ev("secure incoming call blocked: ${e.message}")
            SentryLogcatAdapter.e("CallManager", "secure incoming call blocked", e)
            showSecureCallUnavailable()
            endCall("connect_failed", true)
            return
        }
        recordCallSecurity(cid = cid)
        // Recording the accept is best effort; a failure does not stop the call.
        try {
            val acceptResponse = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_record_call_accept") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_call_id" to JsonPrimitive(cid))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(acceptResponse)
            acceptResponse.body<Unit>()
        } catch (_: Throwable) {
        }
        // With no peer there is no invite channel to answer on, so no accept signal is sent.
        peer?.let {
            VaultSignalChannel.send("vault_invite_$it", "call:accept", buildJsonObject {
                put("callId", cid)
                put("e2eeCap", callE2EE)
            })
        }
        // The handle is read once so both launched announcements use the same value.
        val me = myHandle
        if (me.isNotEmpty()) {
            scope.launch { sendAnsweredElsewhereCancel(me, cid) }
            // Both announcements run in scope, so their failures never reach the catch below and
            // do not end the call.
            val cachedToken = appContext?.let { PushTokenRegistry.cachedToken(it) }
            scope.launch { notifyOtherDevicesAnswered(me, cid, cachedToken) }
        }
        if (isGroupCall) {
            // The roster is fetched again after the accept so the member_joined broadcast carries
            // the current snapshot, not the one from the join.
            val snapshotResponse = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_group_call_snapshot") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_call_id" to JsonPrimitive(cid))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(snapshotResponse)
            val snap = snapshotResponse.body<GroupCallSnapshot>()
            applyGroupSnapshot(snap)
            signalCallMembers("member_joined", buildJsonObject {
                put("member", myHandle)
                put("snapshot", snapshotJson(snap))
            })
        }
        // Arm the connect timeout before media setup so a failed encrypted
        // path can never leave the call attempting indefinitely.
        armConnectTimeout(cid)
        establishMedia(cid)
    } catch (t: Throwable) {
        ev("accept connect failed: ${t.message}")
        SentryLogcatAdapter.e("CallManager", "accept connect failed", t)
        endCallFailover("connect_failed")
    }
}
