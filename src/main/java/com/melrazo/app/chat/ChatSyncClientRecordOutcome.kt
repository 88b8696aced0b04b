/*
 * Builds a JSON payload for one chat_sync outcome, posts it to a Supabase RPC with authenticated
 * headers, and catches any Throwable so callers never see a failure.
 */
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
 * Reports one chat sync outcome to the release RPC. Any failure is ignored.
 */
internal suspend fun ChatSyncClient.recordOutcomeRequest(metric: String, success: Boolean, duration: Int) {
    try {
        // Feature key and platform are fixed values, while metric, success, build and duration
        // come from the call; the duration key marks it as milliseconds.
        val payload = JsonObject(
            mapOf(
                "p_feature_key" to JsonPrimitive("chat_sync"),
                "p_metric" to JsonPrimitive(metric),
                "p_success" to JsonPrimitive(success),
                "p_platform" to JsonPrimitive("android"),
                "p_build" to JsonPrimitive(buildNumber()),
                "p_duration_ms" to JsonPrimitive(duration)
            )
        )
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_release_record_outcome") {
            contentType(ContentType.Application.Json)
            setBody(payload)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        // The Boolean result is decoded but not used, and a decoding error is caught below like
        // any other.
        response.body<Boolean>()
    } catch (e: Throwable) {
    }
}
