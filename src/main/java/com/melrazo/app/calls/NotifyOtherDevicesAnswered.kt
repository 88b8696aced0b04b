package com.melrazo.app.calls

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Tells the callee's other devices that the call was answered elsewhere so they stop ringing.
 * `exclude_token` carries this device's own token when known. Failures are ignored.
 */
internal suspend fun notifyOtherDevicesAnswered(me: String, cid: String, ownToken: String?) {
    // Any failure, including one raised by ensureOk, is swallowed so answering never depends on
    // this notification.
    runCatching {
        val body = buildJsonObject {
            put("target_handle", me)
            put("call_id", cid)
            put("cancel", true)
            put("reason", "answered_elsewhere")
            // Left out entirely, not sent as null, when this device's token is unknown.
            if (ownToken != null) put("exclude_token", ownToken)
        }
        val response = SupabaseAPI.http.request {
            url("${VaultConfig.supabaseURL}/functions/v1/notify-call")
            contentType(ContentType.Application.Json)
            setBody(body)
            SupabaseAPI.authedHeaders(this)
            method = HttpMethod.Post
        }
        SupabaseAPI.ensureOk(response)
    }
}
