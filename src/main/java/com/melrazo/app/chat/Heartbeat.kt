/*
 * Calls the vault_heartbeat RPC forever, sending an empty JSON body with authenticated headers and
 * then waiting 25 seconds. Any error from the request, the status check or the body read is
 * dropped, so the loop keeps going.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Hits `vault_heartbeat` every ~25s. */
internal suspend fun heartbeat() {
    while (true) {
        try {
            val response = SupabaseAPI.http.post {
                url("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_heartbeat")
                contentType(ContentType.Application.Json)
                setBody(JsonObject(emptyMap()))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            response.body<JsonElement>()
        } catch (_: Throwable) { /* swallow */ }
        // This wait sits outside the try, so a cancellation during the wait ends the loop.
        delay(25_000)
    }
}
