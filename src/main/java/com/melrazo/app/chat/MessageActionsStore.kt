/*
 * Keeps the set of message ids the user has hidden in Compose state, so screens reading hiddenIds
 * redraw when it changes. loadHidden replaces the whole set with rows from the message_hidden
 * table. deleteForMe and deleteManyForMe add ids locally at once, then post to a server RPC on a
 * background IO scope. A failed request does not undo the local change, and the next loadHidden
 * overwrites the set with whatever the server returns.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import androidx.compose.runtime.mutableStateOf
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps track of messages the current user has deleted "for me".
 */
object MessageActionsStore {
    /**
     * The set is never changed in place; each update assigns a new set, which is what triggers
     * Compose to notice the change.
     */
    private val hiddenIdsState = mutableStateOf<Set<String>>(emptySet())
    var hiddenIds: Set<String>
        get() = hiddenIdsState.value
        private set(value) { hiddenIdsState.value = value }

    fun isHidden(id: String) = hiddenIds.contains(id)

    // Loads the hidden message ids from the server; errors are ignored
    suspend fun loadHidden() {
        runCatching {
            val response = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/message_hidden") {
                parameter("select", "message_id")
                // At most 5000 rows are fetched, so any hidden ids past that count are missing
                // after a load.
                parameter("limit", 5000.toString())
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            val rows = response.body<List<HiddenRow>>()
            // Replaces the set rather than merging, so it also drops any local ids the server has
            // not returned.
            hiddenIds = rows.map { it.message_id }.toSet()
        }
    }

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later deletes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun deleteForMe(messageId: String) {
        // An id that is already hidden sends no second request.
        if (hiddenIds.contains(messageId)) return
        hiddenIds = hiddenIds + messageId
        // Server call runs in the background; errors are ignored
        scope.launch {
            runCatching {
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_delete_message_for_me") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf("p_message_id" to JsonPrimitive(messageId))))
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                response.body<List<JsonElement>>()
            }
        }
    }

    fun deleteManyForMe(messageIds: List<String>) {
        // Only ids already in the set are filtered out. With hidden {a} and input [a, b, b],
        // unique is [b, b]. The set gains b once, but the request sends b twice.
        val unique = messageIds.filter { it !in hiddenIds }
        if (unique.isEmpty()) return
        hiddenIds = hiddenIds + unique

        // Server call runs in the background; errors are ignored
        scope.launch {
            runCatching {
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_delete_messages_for_me") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf("p_message_ids" to JsonArray(unique.map { JsonPrimitive(it) }))))
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                response.body<List<JsonElement>>()
            }
        }
    }

    @Serializable private data class HiddenRow(val message_id: String)
}
