/*
 * Stand-in backend endpoints for the chat RPCs, tables and functions (issue 6): the messages table
 * (visible to the conversation's members only; every write goes out on the realtime socket),
 * conversations with their newest message and unread count, read and delivery marks, heartbeat
 * and presence, contacts (table contacts: owner_handle, handle), groups (table groups; members in
 * core's group_members) with their actions, the chat sync poll (vault_chat_sync_v1 with the
 * chat_sync part of vault_client_config) and release assignments/outcomes.
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The current time as an ISO-8601 string. */
private fun now() = Instant.now().toString()

/** Sync cursors handed out by vault_chat_sync_v1: cursor → (user, revision reached). */
private val syncCursors = ConcurrentHashMap<String, Pair<String, Long>>()
/** The revision counter each message written takes its sync_seq from. */
private val syncSeq = AtomicLong()

/** The lowercased handle of the auth user [uid], or null. */
private fun StubBackend.memberHandle(uid: String): String? =
    tables.rows("members").firstOrNull { it.str("auth_user_id") == uid }?.str("handle")?.lowercase()

/** The caller's lowercased handle. */
private fun StubBackend.handleOf(call: StubCall): String = member(call).str("handle")!!.lowercase()

/** [handle]'s role in the group, or null when they are not in it. */
private fun StubBackend.groupRole(groupId: String, handle: String): String? =
    tables.rows("group_members")
        .firstOrNull { it.str("group_id") == groupId && it.str("member_handle") == handle }
        ?.str("role")

/** A member sees a 1:1 conversation he is part of and the groups he belongs to. */
private fun StubBackend.canSee(handle: String, cid: String): Boolean =
    if (cid.startsWith("group:")) groupRole(cid.removePrefix("group:"), handle) != null
    else handle in cid.split("__")

/** Every message of the conversations [handle] can see. */
private fun StubBackend.visibleMessages(handle: String) =
    tables.rows("messages").filter { canSee(handle, it.str("conversation_id").orEmpty()) }

/** Others' undeleted messages in [cid] newer than [handle]'s read mark. */
private fun StubBackend.unread(handle: String, cid: String): Long {
    val readAt = tables.rows("conversation_reads")
        .firstOrNull { it.str("member_handle") == handle && it.str("conversation_id") == cid }?.str("read_at")
    return tables.rows("messages").count { m ->
        m.str("conversation_id") == cid && m.str("sender_handle") != handle && m.str("deleted_at") == null &&
            (readAt == null || Instant.parse(m.str("created_at")!!) > Instant.parse(readAt))
    }.toLong()
}

/** A groups row with the member count and the caller's role. */
private fun StubBackend.groupJson(g: JsonObject, handle: String) = JsonObject(g + mapOf(
    "member_count" to JsonPrimitive(tables.rows("group_members").count { it.str("group_id") == g.str("id") }),
    "my_role" to JsonPrimitive(groupRole(g.str("id")!!, handle)),
))

/** 403 unless [handle] is an admin of the group. */
private fun StubBackend.requireAdmin(groupId: String, handle: String) {
    if (groupRole(groupId, handle) != "admin") fail(403, "42501", "Only a group admin can do this")
}

/** Moves the group's updated_at to now. */
private fun StubBackend.touchGroup(groupId: String) =
    tables.update("groups", { it.str("id") == groupId }, buildJsonObject { put("updated_at", now()) })

/** Adds [handle] to the group unless already in it; 404 when no member has that handle. */
private fun StubBackend.addMember(groupId: String, handle: String, role: String) {
    if (tables.rows("members").none { it.str("handle")?.lowercase() == handle }) {
        fail(404, "P0002", "No member @$handle")
    }
    if (groupRole(groupId, handle) == null) {
        tables.insert("group_members", buildJsonObject {
            put("group_id", groupId)
            put("member_handle", handle)
            put("role", role)
            put("joined_at", now())
        })
    }
}

/** Registers the chat tables' rules and the conversation, contact, group and sync RPCs. */
fun StubBackend.chatEndpoints() {
    policies["messages"] = { uid, row ->
        uid?.let { memberHandle(it) }?.let { canSee(it, row.str("conversation_id").orEmpty()) } == true
    }
    // Each message takes the next sync revision.
    defaults["messages"] = { row ->
        JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to JsonPrimitive(now())) +
            row + ("sync_seq" to JsonPrimitive(syncSeq.incrementAndGet())))
    }

    // Each conversation with its newest message, the caller's pin and hide, and their unread count.
    rpc("vault_list_conversations") { call ->
        val me = handleOf(call)
        val prefs = tables.rows("conversation_prefs").filter { it.str("member_handle") == me }
        JsonArray(visibleMessages(me).filter { it.str("deleted_at") == null }
            .groupBy { it.str("conversation_id")!! }
            .map { (cid, rows) ->
                val pref = prefs.firstOrNull { it.str("conversation_id") == cid }
                buildJsonObject {
                    put("conversation_id", cid)
                    put("last_message", rows.maxBy { Instant.parse(it.str("created_at")!!) })
                    put("pinned", pref?.get("pinned") == JsonPrimitive(true))
                    put("pinned_at", pref?.str("pinned_at"))
                    put("hidden", pref?.get("hidden") == JsonPrimitive(true))
                    put("unread", unread(me, cid))
                }
            })
    }
    // The caller's read mark for the conversation moves to now.
    rpc("vault_mark_read") { call ->
        val me = handleOf(call)
        val cid = call.arg("p_conversation_id") ?: fail(400, "22023", "p_conversation_id required")
        tables.delete("conversation_reads") { it.str("member_handle") == me && it.str("conversation_id") == cid }
        tables.insert("conversation_reads", buildJsonObject {
            put("member_handle", me)
            put("conversation_id", cid)
            put("read_at", now())
        })
        JsonArray(emptyList())
    }
    // Marks the caller's still-undelivered messages among [ids] delivered; answers how many.
    fun markDelivered(call: StubCall, ids: Collection<String>): JsonElement {
        val me = handleOf(call)
        val changed = tables.update("messages", { m ->
            m.str("id") in ids && m.str("delivered_at") == null && m.str("sender_handle") != me &&
                canSee(me, m.str("conversation_id").orEmpty())
        }, buildJsonObject { put("delivered_at", now()) })
        return JsonPrimitive(changed.size)
    }
    rpc("vault_mark_message_delivered_v2") { call -> markDelivered(call, listOfNotNull(call.arg("p_message_id"))) }
    rpc("vault_mark_messages_delivered_v2") { call ->
        val ids = (call.body as JsonObject)["p_ids"]!!.jsonArray.map { (it as JsonPrimitive).content }
        markDelivered(call, ids.toSet())
    }

    // Presence: a contact is online when seen within the last minute.
    rpc("vault_heartbeat") { call ->
        val me = handleOf(call)
        tables.delete("presence") { it.str("handle") == me }
        tables.insert("presence", buildJsonObject {
            put("handle", me)
            put("last_seen", now())
        })
        buildJsonObject { put("ok", true) }
    }
    rpc("vault_contact_presence") { call ->
        val me = handleOf(call)
        val fresh = Instant.now().minusSeconds(60)
        JsonArray(tables.rows("contacts").filter { it.str("owner_handle") == me }.map { c ->
            val seen = tables.rows("presence").firstOrNull { it.str("handle") == c.str("handle") }?.str("last_seen")
            buildJsonObject {
                put("handle", c.str("handle"))
                put("status", if (seen != null && Instant.parse(seen) > fresh) "online" else "offline")
            }
        })
    }
    // The caller's contacts with their names.
    rpc("vault_list_contacts") { call ->
        val me = handleOf(call)
        JsonArray(tables.rows("contacts").filter { it.str("owner_handle") == me }.map { c ->
            val member = tables.rows("members").firstOrNull { it.str("handle")?.lowercase() == c.str("handle") }
            buildJsonObject {
                put("handle", c.str("handle"))
                put("status", "approved")
                put("first_name", member?.str("first_name"))
                put("last_name", member?.str("last_name"))
            }
        })
    }

    // The groups the caller is in, with member count and role.
    rpc("vault_my_groups") { call ->
        val me = handleOf(call)
        val mine = tables.rows("group_members").filter { it.str("member_handle") == me }
            .map { it.str("group_id") }.toSet()
        JsonArray(tables.rows("groups").filter { it.str("id") in mine }.map { groupJson(it, me) })
    }
    // The creator is the group's admin; the others given join as members.
    rpc("vault_create_group") { call ->
        val me = handleOf(call)
        val name = call.arg("p_name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "22023", "A group needs a name")
        val members = (call.body as JsonObject)["p_members"]?.jsonArray.orEmpty()
            .map { (it as JsonPrimitive).content.lowercase() }
        val group = tables.insert("groups", buildJsonObject {
            put("name", name)
            put("created_by", me)
            put("updated_at", now())
        })
        val id = group.str("id")!!
        addMember(id, me, "admin")
        members.filter { it != me }.forEach { addMember(id, it, "member") }
        JsonPrimitive(id)
    }
    // Renaming and changing members are the admins'.
    rpc("vault_rename_group") { call ->
        val me = handleOf(call)
        val id = call.arg("p_group_id")!!
        requireAdmin(id, me)
        val name = call.arg("p_name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "22023", "A group needs a name")
        tables.update("groups", { it.str("id") == id }, buildJsonObject {
            put("name", name)
            put("updated_at", now())
        })
        null
    }
    rpc("vault_add_group_member") { call ->
        val me = handleOf(call)
        val id = call.arg("p_group_id")!!
        requireAdmin(id, me)
        addMember(id, call.arg("p_handle")!!.lowercase(), "member")
        touchGroup(id)
        null
    }
    rpc("vault_remove_group_member") { call ->
        val me = handleOf(call)
        val id = call.arg("p_group_id")!!
        requireAdmin(id, me)
        val who = call.arg("p_handle")!!.lowercase()
        tables.delete("group_members") { it.str("group_id") == id && it.str("member_handle") == who }
        touchGroup(id)
        null
    }
    // An admin leaving deletes the group with its messages; anyone else just leaves.
    rpc("vault_leave_group") { call ->
        val me = handleOf(call)
        val id = call.arg("p_group_id")!!
        when (groupRole(id, me)) {
            null -> fail(403, "42501", "Not a member of this group")
            "admin" -> {
                tables.delete("messages") { it.str("conversation_id") == "group:$id" }
                tables.delete("group_members") { it.str("group_id") == id }
                tables.delete("groups") { it.str("id") == id }
            }
            else -> tables.delete("group_members") { it.str("group_id") == id && it.str("member_handle") == me }
        }
        null
    }

    // The chat sync poll: events are the member's messages written after the cursor's revision.
    rpc("vault_chat_sync_v1") { call ->
        val me = handleOf(call)
        val limit = call.arg("p_limit")?.toInt() ?: 200
        val from = call.arg("p_cursor")?.let { cursor ->
            syncCursors[cursor]?.takeIf { it.first == call.uid }?.second
                ?: fail(400, "P0001", "sync cursor is invalid or expired")
        }
        val pending = visibleMessages(me).filter { from != null && it["sync_seq"]!!.jsonPrimitive.long > from }
            .sortedBy { it["sync_seq"]!!.jsonPrimitive.long }
        val page = pending.take(limit)
        val revision = page.lastOrNull()?.get("sync_seq")?.jsonPrimitive?.long ?: from ?: syncSeq.get()
        val cursor = UUID.randomUUID().toString().also { syncCursors[it] = call.uid to revision }
        buildJsonObject {
            put("protocol_version", 1)
            put("cursor", cursor)
            put("revision", revision)
            put("bootstrap_required", from == null)
            putJsonArray("events") {
                page.forEach { m ->
                    add(buildJsonObject {
                        put("kind", "message_upsert")
                        put("message", m)
                    })
                }
            }
            putJsonArray("unread") {
                page.map { it.str("conversation_id")!! }.distinct().forEach { cid ->
                    add(buildJsonObject {
                        put("conversation_id", cid)
                        put("unread", unread(me, cid))
                    })
                }
            }
            put("unread_refresh_required", false)
            put("has_more", pending.size > limit)
        }
    }
    // The sync poll is on for Android, every 2 s in the foreground and 45 s behind.
    clientConfig["chat_sync"] = buildJsonObject {
        put("protocol_version", 1)
        put("mode", "active")
        put("poll_foreground_ms", 2_000)
        put("poll_background_ms", 45_000)
        put("page_limit", 200)
        putJsonArray("active_platforms") { add(JsonPrimitive("android")) }
        putJsonObject("min_builds") { put("android", 0) }
    }
    // A feature rollout stored for the caller, else inactive.
    rpc("vault_release_assignment") { call ->
        val key = call.arg("p_feature_key")
        tables.rows("release_assignments")
            .firstOrNull { it.str("feature_key") == key && it.str("auth_user_id") == call.uid }
            ?: buildJsonObject { put("active", false) }
    }
    rpc("vault_release_record_outcome") { call ->
        tables.insert(
            "release_outcomes",
            JsonObject((call.body as JsonObject) + ("auth_user_id" to JsonPrimitive(call.uid))),
        )
        JsonPrimitive(true)
    }
}
