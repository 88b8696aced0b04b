package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Marks a batch of messages as delivered server-side, in chunks of 500 ids per
 * RPC call. Errors for a chunk are caught and ignored; cancellation stops the loop.
 */
internal suspend fun ackDeliveredChunks(ids: List<String>) {
    // An empty list sends no request. 1200 ids give chunks of 500, 500 and 200, each sent as its
    // own call.
    ids.chunked(500).forEach { chunk ->
        try {
            // The whole chunk goes as one JSON array under p_ids.
            val payload = mapOf("p_ids" to JsonArray(chunk.map { JsonPrimitive(it) }))
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_mark_messages_delivered_v2") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(payload))
                SupabaseAPI.authedHeaders(this)
            }
            // A failed status throws here, so only accepted chunks reach the body read.
            SupabaseAPI.ensureOk(response)
            response.body<Int>()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Failures are ignored; the next chunk is still sent.
        }
    }
}
