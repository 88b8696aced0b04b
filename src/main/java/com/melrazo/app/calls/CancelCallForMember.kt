/*
 * Posts a cancel request for one invited member to the notify-call function, with the member's
 * handle, the call id, a cancel flag and the caller_hangup reason, using authenticated headers.
 */
package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Best-effort push cancel for a member who was still invited when the
 * caller hung up. Any failure is ignored.
 */
internal suspend fun cancelCallForMember(member: GroupCallMember, cid: String) {
    try {
        val response = SupabaseAPI.http.post(
            "${VaultConfig.supabaseURL}/functions/v1/notify-call",
        ) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("target_handle", member.handle)
                put("call_id", cid)
                put("cancel", true)
                put("reason", "caller_hangup")
            })
            SupabaseAPI.authedHeaders(this)
        }
        // An error from ensureOk, like one from the network call or body read, lands in the empty
        // catch, so the caller never sees it.
        SupabaseAPI.ensureOk(response)
        // The body is read as Unit, so nothing in the reply is used.
        response.body<Unit>()
    } catch (e: Throwable) {
    }
}
