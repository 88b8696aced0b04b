/*
 * Stand-in backend endpoints for chat media, message actions, conversation settings, secret chats
 * and channels (issue 7): messages hidden "for me" (table message_hidden, each member sees his
 * own), mutes (table conversation_mutes), pins and hides (table conversation_prefs, which
 * vault_list_conversations reads), destroying a conversation, the hidden-chats PIN (the members
 * row's hidden_pin), channels and their posts (tables channels, channel_posts: signed-in members
 * read them) and the media_recording limits of vault_client_config. Attachments go through
 * Storage (bucket "attachments"); deleting for everyone and reactions are writes to the messages
 * table.
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant

/** The caller's handle, and the conversation id of the request once he is shown to be in it. */
private fun StubBackend.inConversation(call: StubCall): Pair<String, String> {
    val me = member(call).str("handle")!!.lowercase()
    val cid = call.arg("p_conversation_id") ?: fail(400, "22023", "p_conversation_id required")
    val inside = if (cid.startsWith("group:")) {
        val gid = cid.removePrefix("group:")
        tables.rows("group_members").any { it.str("group_id") == gid && it.str("member_handle") == me }
    } else {
        me in cid.split("__")
    }
    if (!inside) fail(403, "42501", "not a member of this conversation")
    return me to cid
}

/** Registers the message-action, mute, conversation-pref, secret-chat and channel endpoints. */
fun StubBackend.mediaEndpoints() {
    // Each member sees their own hidden marks; channels and posts are every signed-in member's.
    policies["message_hidden"] = { uid, row -> row.str("auth_user_id") == uid }
    policies["channels"] = { uid, _ -> uid != null }
    policies["channel_posts"] = { uid, _ -> uid != null }

    // Hides for the caller the messages among [ids] that they can see and have not hidden yet.
    fun hide(call: StubCall, ids: List<String>): JsonArray {
        member(call)
        val seen = tables.rows("messages").filter { m -> policies["messages"]?.invoke(call.uid, m) != false }
            .map { it.str("id") }.toSet()
        val hidden = tables.rows("message_hidden").filter { it.str("auth_user_id") == call.uid }
            .map { it.str("message_id") }.toSet()
        ids.filter { it in seen && it !in hidden }.forEach { id ->
            tables.insert("message_hidden", buildJsonObject {
                put("auth_user_id", call.uid)
                put("message_id", id)
            })
        }
        return JsonArray(emptyList())
    }
    rpc("vault_delete_message_for_me") { call -> hide(call, listOfNotNull(call.arg("p_message_id"))) }
    rpc("vault_delete_messages_for_me") { call ->
        hide(call, (call.body as JsonObject)["p_message_ids"]!!.jsonArray.map { it.jsonPrimitive.content })
    }

    // Mutes are the caller's own, one per conversation until the time given.
    rpc("vault_list_mutes") { call ->
        val me = member(call).str("handle")!!.lowercase()
        JsonArray(tables.rows("conversation_mutes").filter { it.str("member_handle") == me })
    }
    rpc("vault_set_mute") { call ->
        val (me, cid) = inConversation(call)
        val until = call.arg("p_until") ?: fail(400, "22023", "p_until required")
        Instant.parse(until)
        tables.delete("conversation_mutes") { it.str("member_handle") == me && it.str("conversation_id") == cid }
        tables.insert("conversation_mutes", buildJsonObject {
            put("member_handle", me)
            put("conversation_id", cid)
            put("muted_until", until)
        })
        JsonArray(emptyList())
    }
    rpc("vault_unmute") { call ->
        val (me, cid) = inConversation(call)
        tables.delete("conversation_mutes") { it.str("member_handle") == me && it.str("conversation_id") == cid }
        JsonArray(emptyList())
    }

    // A flag left out of the call keeps its stored value.
    rpc("vault_set_conversation_pref") { call ->
        val (me, cid) = inConversation(call)
        val args = call.body as JsonObject
        val old = tables.rows("conversation_prefs")
            .firstOrNull { it.str("member_handle") == me && it.str("conversation_id") == cid }
        val pinned = args["p_pinned"]?.jsonPrimitive?.content?.toBoolean()
            ?: (old?.get("pinned") == JsonPrimitive(true))
        tables.delete("conversation_prefs") { it.str("member_handle") == me && it.str("conversation_id") == cid }
        tables.insert("conversation_prefs", buildJsonObject {
            put("member_handle", me)
            put("conversation_id", cid)
            put("pinned", pinned)
            put("pinned_at", if (pinned) old?.str("pinned_at") ?: Instant.now().toString() else null)
            put(
                "hidden",
                args["p_hidden"]?.jsonPrimitive?.content?.toBoolean() ?: (old?.get("hidden") == JsonPrimitive(true)),
            )
        })
        null
    }

    // Destroys the conversation for both sides: its messages, and everyone's pins, hides and mutes.
    rpc("vault_kill_conversation") { call ->
        val (_, cid) = inConversation(call)
        for (table in listOf("messages", "conversation_prefs", "conversation_mutes")) {
            tables.delete(table) { it.str("conversation_id") == cid }
        }
        null
    }

    // Whether the PIN given is the caller's secret-chats PIN.
    rpc("vault_verify_hidden_pin") { call ->
        val pin = member(call).str("hidden_pin") ?: fail(400, "P0001", "No PIN set for secret chats")
        JsonPrimitive(call.arg("p_pin") == pin)
    }

    // Voice notes up to 5 minutes, round video notes up to a minute.
    clientConfig["media_recording"] = buildJsonObject {
        put("voice_max_sec", 300)
        put("circle_max_sec", 60)
        put("circle_px", 384)
        put("voice_bitrate_kbps", 48)
        put("circle_video_kbps", 900)
    }
}
