package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The AI side of [ChatStore]: the member's AI sessions (table ai_sessions, each with its own
 * conversation) and the catalogue reads of the AI tab and AI chats.
 */

/** The member's AI sessions, archived ones included. */
suspend fun ChatStore.refreshAiSessions() {
    aiSessions = aiTable("ai_sessions", "owner_handle" to "eq.$myHandle").body()
}

/** Archives a session: the AI tab stops listing it; its conversation stays. */
suspend fun ChatStore.archiveAiSession(sessionId: String) {
    SupabaseAPI.update("ai_sessions", mapOf("id" to "eq.$sessionId"), buildJsonObject { put("archived", true) })
    aiSessions = aiSessions.map { if (it.id == sessionId) it.copy(archived = true) else it }
}

/** Starts a new session with [provider]; the server gives it a new conversation. */
suspend fun ChatStore.startAiSession(provider: String): AISession =
    aiRpc("vault_start_ai_session", buildJsonObject { put("p_provider", provider) }).body<AISession>()
        .also { aiSessions = listOf(it) + aiSessions }

internal suspend fun loadAiSections(): List<AISectionRow> = aiTable("ai_sections").body()

internal suspend fun loadAiProviders(): List<AIProviderRow> = aiTable("ai_providers").body()

/** The member's credit balance (rpc vault_my_credits), null when the server has none. */
internal suspend fun loadMyCredits(): Int? =
    aiRpc("vault_my_credits").body<List<CreditsBalanceRow>>().firstOrNull()?.credits_remaining

/** The models [provider] offers, with the capabilities the controls read. */
internal suspend fun loadAiModels(provider: String): List<ListableModel> =
    aiRpc("vault_list_models", buildJsonObject { put("p_provider", provider) }).body()

/** The model the member's next message to [provider] uses: the saved preference, else the default. */
internal suspend fun resolveAiModel(provider: String): String? =
    aiRpc("vault_resolve_model", buildJsonObject { put("p_provider", provider) }).body<ModelResolveResult>()
        .model_id

/** A signed-in read of every column of [table], narrowed by PostgREST [filters]; a failing status throws. */
private suspend fun aiTable(table: String, vararg filters: Pair<String, String>): HttpResponse =
    SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/$table") {
        parameter("select", "*")
        for ((k, v) in filters) parameter(k, v)
        SupabaseAPI.authedHeaders(this)
    }.also { SupabaseAPI.ensureOk(it) }

/** A signed-in call of the RPC [name] with [args]; a failing status throws. */
private suspend fun aiRpc(name: String, args: JsonObject = JsonObject(emptyMap())): HttpResponse =
    SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$name") {
        contentType(ContentType.Application.Json)
        setBody(args)
        SupabaseAPI.authedHeaders(this)
    }.also { SupabaseAPI.ensureOk(it) }
