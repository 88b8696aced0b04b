/*
 * Stand-in backend endpoints for the AI tab, AI chats and credits (issue 8). The model providers
 * behind the real backend can't be had: a message in an AI session's conversation is answered by
 * a plain stand-in reply built from the message it got and marked as the stand-in's, written as a
 * messages row from the provider's handle (so it fires the realtime event like any message). The
 * rest is served from stored state: the catalogue (tables ai_sections and ai_providers, the models
 * and capabilities in [aiModels]), AI sessions (table ai_sessions, own rows only; each session has
 * its own conversation "ai:<provider>:<id>"), model preferences (table ai_model_prefs) and each
 * member's credit balance: the remaining credits of the member's unexpired credit_buckets rows
 * (the wallet the credits screen shows); a reply from a provider that is not free takes the
 * model's credit_cost from them, booked in credit_ledger as a "usage" row.
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Every provider's models: a standard one (the default) and a pro one, with thinking levels, a
 * response length (a min and no max) and a temperature control.
 */
val aiModels = ConcurrentHashMap<String, List<JsonObject>>()

/** One model of [provider] as vault_list_models lists it. */
private fun aiModel(provider: String, tier: String, cost: Int, default: Boolean) = buildJsonObject {
    put("model_id", "$provider-$tier")
    put("model_label", "${provider.replaceFirstChar { it.uppercase() }} $tier")
    put("credit_cost", cost)
    put("is_default", default)
    putJsonObject("capabilities") {
        putJsonObject("thinking") {
            putJsonArray("levels") {
                add(JsonPrimitive("off"))
                add(JsonPrimitive("low"))
                add(JsonPrimitive("high"))
            }
            put("default", "low")
        }
        putJsonObject("controls") {
            putJsonObject("length") {
                put("w", "slider")
                put("wire", "change-only")
                put("min", 256)
                put("step", 256)
                put("default", 1024)
                put("unit", "tokens")
            }
            putJsonObject("sampling") {
                put("w", "slider")
                put("wire", "change-only")
                put("min", 0)
                put("max", 2)
                put("step", 0.1)
                put("default", 1)
                put("dec", 1)
            }
        }
    }
}

/** The lowercased handle of the auth user [uid], or null. */
private fun StubBackend.handleOfUser(uid: String?): String? =
    tables.rows("members").firstOrNull { it.str("auth_user_id") == uid }?.str("handle")?.lowercase()

/** The AI session whose conversation is [cid], or null. */
private fun StubBackend.aiSession(cid: String) =
    tables.rows("ai_sessions").firstOrNull { it.str("conversation_id") == cid }

/** The member's wallet: their credit_buckets rows that have not expired. */
fun StubBackend.buckets(handle: String) = tables.rows("credit_buckets").filter {
    it.str("member_handle") == handle &&
        it.str("expires_at").let { e -> e == null || Instant.parse(e) > Instant.now() }
}

/** A bucket's credits left. */
private fun JsonObject.remaining() = this["remaining"]?.jsonPrimitive?.int ?: 0

/** The credits left in the member's wallet. */
fun StubBackend.balance(handle: String) = buckets(handle).sumOf { it.remaining() }

/** Takes [cost] from the member's buckets in order, down to nothing. */
fun StubBackend.charge(handle: String, cost: Int) {
    var left = cost
    for (b in buckets(handle)) {
        val take = minOf(left, b.remaining()).takeIf { it > 0 } ?: continue
        tables.update(
            "credit_buckets",
            { it.str("id") == b.str("id") },
            buildJsonObject { put("remaining", b.remaining() - take) },
        )
        left -= take
    }
}

/** Answers a member's message in an AI session as the provider, a moment after it is stored. */
private fun StubBackend.standInReply(row: JsonObject) {
    val cid = row.str("conversation_id") ?: return
    val session = aiSession(cid) ?: return
    val provider = session.str("provider_handle")!!
    if (row.str("sender_handle") == provider) return
    val owner = session.str("owner_handle")!!
    val meta = row["meta"] as? JsonObject
    val model = aiModels[provider].orEmpty().let { models ->
        models.firstOrNull { it.str("model_id") == meta?.str("model_id") } ?: models.first()
    }
    thread {
        Thread.sleep(100)
        // A provider that is not free is paid from the owner's wallet; the charge is booked as usage.
        if (tables.rows("ai_providers").none { it.str("handle") == provider && it["is_free"] == JsonPrimitive(true) }) {
            val cost = model["credit_cost"]!!.jsonPrimitive.int
            charge(owner, cost)
            tables.insert("credit_ledger", buildJsonObject {
                put("handle", owner)
                put("delta", -cost)
                put("kind", "usage")
                put("source", provider)
                put("provider_handle", provider)
                put("model_id", model.str("model_id"))
                put("balance_after", balance(owner))
            })
        }
        tables.insert("messages", buildJsonObject {
            put("conversation_id", cid)
            put("sender_handle", provider)
            put(
                "ciphertext",
                "Stand-in reply to \"${row.str("ciphertext")}\" " +
                    "(model ${model.str("model_id")}, thinking ${meta?.str("thinking") ?: "default"})",
            )
            putJsonObject("meta") { put("stand_in", true) }
        })
        tables.update(
            "ai_sessions",
            { it.str("id") == session.str("id") },
            buildJsonObject { put("last_message_at", Instant.now().toString()) },
        )
    }
}

/** Seeds the AI catalogue and registers the session, model and credits endpoints. */
fun StubBackend.aiEndpoints() {
    listOf(
        buildJsonObject {
            put("key", "chat")
            put("title", "Chat")
            put("blurb", "Assistants for everyday questions")
            put("sort_order", 1)
        },
        buildJsonObject {
            put("key", "agents")
            put("title", "Agents")
            put("blurb", "Specialists")
            put("sort_order", 2)
        },
        buildJsonObject {
            put("key", "image")
            put("title", "Images")
            put("sort_order", 3)
            put("show_when_empty", false)
        },
    ).forEach { tables.insert("ai_sections", it) }
    listOf(
        buildJsonObject {
            put("handle", "perplexity")
            put("display_name", "Perplexity")
            put("description", "Answers with sources")
            put("sort_order", 1)
            put("is_free", true)
            put("pinned_chat_rank", 1)
            put("external_url", "https://perplexity.example/")
        },
        buildJsonObject {
            put("handle", "chatgpt")
            put("display_name", "ChatGPT")
            put("description", "General assistant")
            put("sort_order", 2)
            put("external_url", "https://chatgpt.example/")
        },
        buildJsonObject {
            put("handle", "claude")
            put("display_name", "Claude")
            put("description", "Writing and reasoning")
            put("sort_order", 3)
        },
        buildJsonObject {
            put("handle", "lawyer")
            put("display_name", "Lawyer")
            put("description", "Legal questions")
            put("category", "agents")
            put("sort_order", 1)
            put("pinned_chat_rank", 2)
        },
    ).forEach { p ->
        tables.insert("ai_providers", p)
        val h = p.str("handle")!!
        aiModels[h] = listOf(aiModel(h, "standard", 1, true), aiModel(h, "pro", 5, false))
    }

    // A member sees and writes only their own sessions.
    policies["ai_sessions"] = { uid, row -> handleOfUser(uid).let { it != null && it == row.str("owner_handle") } }
    // An AI session's conversation is its owner's; other conversations keep the chat rules.
    val chatPolicy = policies["messages"]
    policies["messages"] = { uid, row ->
        val cid = row.str("conversation_id").orEmpty()
        if (cid.startsWith("ai:")) aiSession(cid)?.str("owner_handle").let { it != null && it == handleOfUser(uid) }
        else chatPolicy?.invoke(uid, row) ?: true
    }
    val chatDefaults = defaults["messages"]
    defaults["messages"] = { row ->
        (chatDefaults?.invoke(row) ?: tables.standardDefaults(row)).also { standInReply(it) }
    }

    // The caller's balance, as the credit pill reads it.
    rpc("vault_my_credits") { call ->
        val me = member(call).str("handle")!!.lowercase()
        JsonArray(listOf(buildJsonObject { put("credits_remaining", balance(me)) }))
    }
    // A provider's models with their costs and controls.
    rpc("vault_list_models") { call ->
        member(call)
        JsonArray(aiModels[call.arg("p_provider")] ?: fail(404, "P0002", "No such provider"))
    }
    // The model the caller picked for a provider, else its default.
    rpc("vault_resolve_model") { call ->
        val me = member(call).str("handle")!!.lowercase()
        val provider = call.arg("p_provider")
        val pref = tables.rows("ai_model_prefs")
            .firstOrNull { it.str("owner_handle") == me && it.str("provider") == provider }
        buildJsonObject { put("model_id", pref?.str("model_id") ?: aiModels[provider]?.firstOrNull()?.str("model_id")) }
    }
    // A model the balance can't pay for is refused, so the app keeps the previous choice.
    rpc("vault_set_model_pref") { call ->
        val me = member(call).str("handle")!!.lowercase()
        val provider = call.arg("p_provider")
        val model = aiModels[provider]?.firstOrNull { it.str("model_id") == call.arg("p_model_id") }
            ?: fail(400, "22023", "Unknown model")
        if (model["credit_cost"]!!.jsonPrimitive.int > balance(me)) {
            fail(402, "insufficient_credits", "Not enough credits for this model")
        }
        tables.delete("ai_model_prefs") { it.str("owner_handle") == me && it.str("provider") == provider }
        tables.insert("ai_model_prefs", buildJsonObject {
            put("owner_handle", me)
            put("provider", provider)
            put("model_id", model.str("model_id"))
        })
        null
    }
    // A new session with a provider, with its own conversation.
    rpc("vault_start_ai_session") { call ->
        val me = member(call).str("handle")!!.lowercase()
        val provider = call.arg("p_provider")?.takeIf { aiModels.containsKey(it) }
            ?: fail(404, "P0002", "No such provider")
        val id = UUID.randomUUID().toString()
        tables.insert("ai_sessions", buildJsonObject {
            put("id", id)
            put("owner_handle", me)
            put("provider_handle", provider)
            put("conversation_id", "ai:$provider:$id")
            put("created_at", Instant.now().toString())
        })
    }
}
