package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Notify the callee that the call has been cancelled (if not already answered/rejected).
 *
 * Failures are swallowed.
 */
internal suspend fun notifyCallCancel(targetHandle: String, callId: String, cancelReason: String?) {
    try {
        val payload = buildJsonObject {
            put("target_handle", targetHandle)
            put("call_id", callId)
            put("cancel", true)
            // A null cancelReason is written as JSON null, so "reason" is always present in the
            // body.
            put("reason", cancelReason)
        }
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/notify-call") {
            contentType(ContentType.Application.Json)
            setBody(payload)
            SupabaseAPI.authedHeaders(this)
        }
        // The catch below absorbs anything ensureOk throws, just as it does network or
        // serialization errors.
        SupabaseAPI.ensureOk(response)
    } catch (e: Throwable) {
        // Best effort: a failed cancel notification is ignored.
    }
}
