/*
 * Holds the voice and circle video recording limits, which start at built-in defaults and can be
 * overwritten once from a server RPC. refreshIfNeeded posts an empty JSON object to the
 * vault_client_config endpoint, decodes the reply into Resp and MediaRecording, and copies each
 * positive value into the matching property. The properties are volatile with private setters, so
 * other threads see updates but only this object writes them. vaultCallInProgress is derived from
 * CallManager's state.
 */
package com.melrazo.app.chat

import com.melrazo.app.calls.CallManager
import com.melrazo.app.calls.CallState
import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Whether a call handled by [CallManager] is currently in progress.
 *
 * `true` if the call is in any state other than idle or ended, and `false` otherwise.
 */
val vaultCallInProgress: Boolean
    get() = when (CallManager.state) {
        // Only Idle and Ended count as no call. Every other CallState reads as in progress.
        CallState.Idle, CallState.Ended -> false
        else -> true
    }

object MediaRecordingConfig {
    @Volatile private var loaded = false

    @Volatile var voiceMaxSec: Int = 300
        private set
    @Volatile var circleMaxSec: Int = 60
        private set
    @Volatile var circlePx: Int = 384
        private set
    @Volatile var voiceBitrateKbps: Int = 48
        private set
    @Volatile var circleVideoKbps: Int = 900
        private set

    suspend fun refreshIfNeeded() {
        if (loaded) return
        try {
            val response =
                SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_client_config") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(emptyMap()))
                    SupabaseAPI.authedHeaders(this)
                }
            SupabaseAPI.ensureOk(response)
            // A reply without media_recording changes nothing, but the config is still marked
            // loaded below.
            val resp: Resp = response.body()
            resp.media_recording?.let { m ->
                m.voice_max_sec?.takeIf { it > 0 }?.let { voiceMaxSec = it }
                m.circle_max_sec?.takeIf { it > 0 }?.let { circleMaxSec = it }
                m.circle_px?.takeIf { it > 0 }?.let { circlePx = it }
                m.voice_bitrate_kbps?.takeIf { it > 0 }?.let { voiceBitrateKbps = it }
                m.circle_video_kbps?.takeIf { it > 0 }?.let { circleVideoKbps = it }
            }
            // Set only after a good answer, so a failed attempt keeps the defaults and is retried
            // on the next recording.
            loaded = true
        } catch (_: Throwable) {
            // defaults
        }
    }

    @Serializable
    private data class MediaRecording(
        val voice_max_sec: Int? = null,
        val circle_max_sec: Int? = null,
        val circle_px: Int? = null,
        val voice_bitrate_kbps: Int? = null,
        val circle_video_kbps: Int? = null,
    )

    @Serializable
    private data class Resp(
        val media_recording: MediaRecording? = null,
    )
}
