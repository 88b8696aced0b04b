/*
 * Keeps one process-wide, observable map from conversation id to the mute expiry in epoch
 * milliseconds, and keeps it in step with server RPCs. loadMutes rebuilds the whole map from the
 * server listing. setMute and unmute change the map at once, then send the change from a
 * background scope without waiting for it. Server failures are swallowed, so local state can
 * differ from the server until the next load.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.time.Instant
import java.time.OffsetDateTime
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps an in-memory map of conversation_id -> mutedUntilMillis, synced
 * with the server via the `vault_list_mutes` / `vault_set_mute` /
 * `vault_unmute` RPCs.
 */
object MuteStore {

    /**
     * Every change assigns a new map instead of mutating the old one, so Compose readers see each
     * update.
     */
    var mutedUntilByCid by mutableStateOf<Map<String, Long>>(emptyMap())
        private set

    private const val FOREVER_ISO = "2099-12-31T00:00:00.000Z"

    /**
     * An entry whose expiry is at or before now counts as unmuted even while it stays in the map.
     * Forever mutes hold Long.MAX_VALUE, so they always pass.
     */
    fun isMuted(cid: String): Boolean =
        (mutedUntilByCid[cid] ?: return false) > System.currentTimeMillis()

    /** Loads all mutes from the server; failures leave the current state unchanged. */
    suspend fun loadMutes() {
        try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_list_mutes") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(emptyMap()))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            val rows = response.body<List<MuteRow>>()
            val now = System.currentTimeMillis()
            val map = HashMap<String, Long>(rows.size)
            for (row in rows) {
                // A row whose timestamp cannot be parsed is skipped. An expired row is dropped,
                // e.g. with now=1000, a row at 900 is left out.
                val ms = parseIso(row.muted_until) ?: continue
                if (ms > now) map[row.conversation_id] = ms
            }
            // Replaces the map wholesale, so local mutes that the server did not return are lost.
            mutedUntilByCid = map
        } catch (_: Throwable) { /* best effort */ }
    }

    /**
     * Apply a timed mute. ms == null means "mute forever".
     */
    fun setMute(cid: String, ms: Long?) {
        // For example, ms=3_600_000 at now=1_000 gives until=3_601_000, and the server gets that
        // instant as an ISO string.
        val until = if (ms == null) Long.MAX_VALUE else System.currentTimeMillis() + ms
        val iso = if (ms == null) FOREVER_ISO else Instant.ofEpochMilli(until).toString()
        mutedUntilByCid = mutedUntilByCid + (cid to until)
        // Fire-and-forget: the call returns before the server answers, and on failure the local
        // mute stays in place.
        scope.launch {
            try {
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_set_mute") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf("p_conversation_id" to JsonPrimitive(cid), "p_until" to JsonPrimitive(iso))))
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                response.body<List<JsonElement>>()
            } catch (_: Throwable) { /* best effort */ }
        }
    }

    fun unmute(cid: String) {
        // Removed locally first, so the UI updates before the server call.
        mutedUntilByCid = mutedUntilByCid - cid
        scope.launch {
            try {
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_unmute") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf("p_conversation_id" to JsonPrimitive(cid))))
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                response.body<List<JsonElement>>()
            } catch (_: Throwable) {}
        }
    }

    @Serializable
    private data class MuteRow(
        val conversation_id: String,
        val muted_until: String,
    )

    /**
     * SupervisorJob keeps one failed request from cancelling the others that are running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Tries the UTC "Z" form first, then falls back to offset forms such as "+02:00". Returns null
     * if both fail.
     */
    private fun parseIso(s: String): Long? {
        return try { Instant.parse(s).toEpochMilli() } catch (_: Throwable) {
            try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Throwable) { null }
        }
    }
}
