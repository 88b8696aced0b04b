/*
 * Stand-in backend endpoints for the core (issue 4): the client config RPC, device public keys
 * (publish, fetch, deactivate; table device_pubkeys) and group membership (table group_members
 * {group_id, member_handle, role, joined_at}). Members are rows of the members table
 * {id, handle, role, auth_user_id}; [member] finds the caller's.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** What rpc/vault_client_config answers; areas add their keys (e.g. media_recording). */
val clientConfig = ConcurrentHashMap<String, JsonElement>(mapOf("e2ee_enabled" to JsonPrimitive(true)))

/** The members row of the signed-in caller; 403 when the auth user has none. */
fun StubBackend.member(call: StubCall): JsonObject =
    tables.rows("members").firstOrNull { it.str("auth_user_id") == call.uid } ?: fail(403, "42501", "not a member")

/** A string column of a row, or null (also for numbers, booleans and JSON null). */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Registers the client config, device key and group membership RPCs. */
fun StubBackend.coreEndpoints() {
    // The client config: each area adds its own keys.
    rpc("vault_client_config") { JsonObject(clientConfig.toMap()) }

    // A device keeps its key id while it publishes the same keys; new keys retire its old row.
    rpc("vault_publish_device_pubkey") { call ->
        val handle = member(call).str("handle")!!
        val device = call.arg("p_device_id") ?: fail(400, "P0001", "device id required")
        val box = call.arg("p_box")!!
        val signing = call.arg("p_signing")!!
        val mine = { row: JsonObject ->
            row.str("member_handle") == handle && row.str("device_id") == device && row["active"] == JsonPrimitive(true)
        }
        tables.rows("device_pubkeys")
            .firstOrNull { mine(it) && it.str("box_pubkey") == box && it.str("signing_pubkey") == signing }
            ?.let { return@rpc it["key_id"] }
        tables.update("device_pubkeys", mine, buildJsonObject { put("active", false) })
        tables.insert("device_pubkeys", buildJsonObject {
            put("key_id", UUID.randomUUID().toString())
            put("member_handle", handle)
            put("device_id", device)
            put("platform", call.arg("p_platform"))
            put("box_pubkey", box)
            put("signing_pubkey", signing)
            put("active", true)
        })["key_id"]
    }

    // The active device keys of the members named.
    rpc("vault_get_device_pubkeys") { call ->
        member(call)
        val handles = (call.body as JsonObject)["p_handles"]!!.jsonArray.map { it.jsonPrimitive.content.lowercase() }
        JsonArray(tables.rows("device_pubkeys").filter {
            it.str("member_handle") in handles && it["active"] == JsonPrimitive(true)
        })
    }

    // Retires the caller's keys of one device; answers whether any were active.
    rpc("vault_deactivate_device") { call ->
        val handle = member(call).str("handle")
        val device = call.arg("p_device_id")
        val deactivated = tables.update(
            "device_pubkeys",
            { it.str("member_handle") == handle && it.str("device_id") == device },
            buildJsonObject { put("active", false) },
        )
        JsonPrimitive(deactivated.isNotEmpty())
    }

    // Only a member of the group may list its members.
    rpc("vault_group_members") { call ->
        val handle = member(call).str("handle")
        val rows = tables.rows("group_members").filter { it.str("group_id") == call.arg("p_group_id") }
        if (rows.none { it.str("member_handle") == handle }) fail(403, "42501", "not a group member")
        JsonArray(rows)
    }
}
