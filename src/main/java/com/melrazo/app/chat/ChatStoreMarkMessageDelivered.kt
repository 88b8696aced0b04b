/*
 * Reports one message as delivered by posting its id as JSON, with authenticated headers, to a
 * server RPC; a failure in the request, in the ensureOk check or in reading the reply ends the
 * call quietly.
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
 * Marks a single message as delivered server-side. Errors are caught and ignored.
 */
internal suspend fun markMessageDelivered(msg: Message) {
    try {
        val payload = mapOf("p_message_id" to JsonPrimitive(msg.id))
        val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_mark_message_delivered_v2") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(payload))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        // The reply is read as an Int and then discarded, so a non-numeric body also ends up in
        // the ignored catch.
        response.body<Int>()
    } catch (_: Throwable) {
        // Failures are ignored.
    }
}
