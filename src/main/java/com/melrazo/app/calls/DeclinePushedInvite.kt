package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.VaultSignalChannel
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Declines a pushed invite. For a non-direct invite the group call is left with the
 * decline flag set (best-effort); then a busy `call:decline` is sent on the inviter's
 * invite channel.
 *
 * @param incomingKind the invite kind; "direct" skips leaving the group call
 * @param incomingCallId the call id of the invite
 * @param inviter the inviter, used to name the invite channel
 */
suspend fun declinePushedInvite(
    incomingKind: String,
    incomingCallId: String?,
    inviter: String,
) {
    if (incomingKind != "direct") {
        try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_leave_group_call") {
                contentType(ContentType.Application.Json)
                setBody(
                    JsonObject(
                        mapOf(
                            "p_call_id" to JsonPrimitive(incomingCallId),
                            "p_decline" to JsonPrimitive(true),
                        ),
                    ),
                )
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            response.body<GroupCallSnapshot>()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            // Best-effort cleanup.
        }
    }
    VaultSignalChannel.send(
        "vault_invite_$inviter",
        "call:decline",
        buildJsonObject {
            put("callId", incomingCallId)
            put("reason", "busy")
        },
    )
}
