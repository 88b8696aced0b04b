/*
 * Stand-in backend endpoints for the admin console (issue 11), answered from stored state:
 * - members (list, status update, delete; a new member's status is "pending") and
 *   push_subscriptions: an admin sees and writes every row, any other member only their own (row
 *   policies, like the real row-level security);
 * - vault_admin_sfu_health / vault_admin_set_sfu_state over the sfu_edges table, each change
 *   logged to sfu_control_audit; the last edge in rotation goes out only with a reason;
 * - vault_admin_dashboard (call figures from call_history and call_stages, members by status),
 *   vault_admin_user_graph (members, who referred whom, contacts),
 *   vault_admin_set_model_status over model_catalog (+ model_catalog_audit),
 *   vault_admin_grant_credits adding to the member's wallet (credit_buckets, as the AI endpoints
 *   count it); every bucket added is booked in credit_ledger with the wallet's total.
 * Every admin RPC answers {"error":"not authorized"} to a member whose role is not admin.
 * Registered by StubBackend.start(); see the top of StubBackend.kt.
 */
package com.melrazo.stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/** A column as text (numbers and booleans too), or null. */
private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
/** Whether a column holds true. */
private fun JsonObject.flag(key: String): Boolean = s(key) == "true"
/** A timestamp column, or null when absent or unreadable. */
private fun JsonObject.time(key: String): Instant? = s(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** The caller's members row when its role is admin, else null. */
private fun StubBackend.adminRow(uid: String?): JsonObject? =
    tables.rows("members").firstOrNull { it.s("auth_user_id") == uid && uid != null && it.s("role") == "admin" }

private val notAuthorized = buildJsonObject { put("error", "not authorized") }

/** An admin RPC: a non-admin caller gets {"error":"not authorized"}. */
private fun StubBackend.adminRpc(name: String, body: (StubCall, JsonObject) -> JsonElement) =
    rpc(name) { call -> adminRow(call.uid)?.let { body(call, it) } ?: notAuthorized }

/**
 * One object per call from the caller's call_history row, with the SFU region of its sfu_joined
 * stage and media = a media_flow stage that received packets.
 */
private fun StubBackend.calls(): List<JsonObject> {
    val stages = tables.rows("call_stages").groupBy { it.s("p_call_id") }
    val handles = tables.rows("members").associate { it.s("auth_user_id") to it.s("handle") }
    val outbound = tables.rows("call_history")
        .filter { it.s("direction") == "outbound" && it.time("started_at") != null }
    return outbound.map { c ->
        val mine = stages[c.s("call_id")].orEmpty()
        val detail = { stage: String ->
            mine.filter { it.s("p_stage") == stage }.mapNotNull { it["p_detail"] as? JsonObject }
        }
        JsonObject(c + buildJsonObject {
            put("caller", handles[c.s("user_id")])
            put("callee", c.s("other_handle"))
            put("region", detail("sfu_joined").firstNotNullOfOrNull { it.s("sfu") })
            put("media", detail("media_flow").any { (it.s("rx_delta")?.toLongOrNull() ?: 0) > 0 })
        })
    }
}

/** Registers the console's row policies and admin RPCs, and this machine's SFU edge. */
fun StubBackend.adminEndpoints() {
    // The SFU edge of this machine (the calls stand-in's only call edge), unless one is stored.
    if (tables.rows("sfu_edges").isEmpty()) tables.insert("sfu_edges", buildJsonObject {
        put("region", "local")
        put("label", "This machine")
        put("host", "127.0.0.1")
        put("armed", true)
        put("accepting", true)
    })
    // Row visibility: admins see every row; others what the area's own policy grants, else their own.
    fun ownOrAdmin(table: String, own: (String, JsonObject) -> Boolean) {
        val prior = policies[table]
        policies[table] = { uid, row ->
            adminRow(uid) != null || (uid != null && (prior?.invoke(uid, row) ?: own(uid, row)))
        }
    }
    // A member awaits approval until an admin sets their status.
    defaults["members"] = { row ->
        tables.standardDefaults(JsonObject(mapOf("status" to JsonPrimitive("pending")) + row))
    }
    ownOrAdmin("members") { uid, row -> row.s("auth_user_id") == uid }
    ownOrAdmin("push_subscriptions") { uid, row -> row.s("auth_user_id") == uid }
    ownOrAdmin("credit_ledger") { uid, row ->
        tables.rows("members").any { it.s("auth_user_id") == uid && it.s("handle") == row.s("handle") }
    }
    // A bucket added to a wallet is booked in the member's ledger with the wallet's new total, so the
    // console's balance (the newest balance_after) is the wallet. A grant names its source and notes.
    defaults["credit_buckets"] = { row ->
        val handle = row.s("member_handle").orEmpty()
        val live = row.time("expires_at")?.isAfter(Instant.now()) ?: true
        val credits = row.s("remaining")?.toIntOrNull() ?: 0
        val after = balance(handle) + if (live) credits else 0
        val source = row.s("granted_by") ?: row.s("source")
        bookCredits(handle, credits, row.s("source"), source, row.s("notes").orEmpty(), after)
        tables.standardDefaults(JsonObject(row - "granted_by" - "notes"))
    }
    for (t in listOf("sfu_control_audit", "model_catalog_audit")) policies[t] = { uid, _ -> adminRow(uid) != null }

    // Each edge with its state and the last day's call figures for its region.
    adminRpc("vault_admin_sfu_health") { _, _ ->
        val now = Instant.now()
        val calls = calls()
        buildJsonObject {
            put("edges", JsonArray(tables.rows("sfu_edges").map { e ->
                val day = calls.filter {
                    it.s("region").equals(e.s("region"), true) &&
                        it.time("started_at")?.isAfter(now.minus(Duration.ofDays(1))) == true
                }
                val answered = day.mapNotNull { duration(it) }
                buildJsonObject {
                    for (k in listOf("region", "label", "host")) put(k, e[k] ?: JsonNull)
                    put("armed", e.flag("armed"))
                    put("accepting", e.flag("accepting"))
                    put("stats", buildJsonObject {
                        put("total", day.size)
                        put("total_1h", day.count { it.time("started_at")!!.isAfter(now.minus(Duration.ofHours(1))) })
                        put("media_yes", day.count { it.flag("media") })
                        put("failed", day.count { failed(it) })
                        put("avg_duration", if (answered.isEmpty()) 0 else answered.sum() / answered.size)
                    })
                }
            }))
        }
    }

    // Arms, disarms, drains or re-opens an edge, and logs the change with the admin's reason.
    adminRpc("vault_admin_set_sfu_state") { call, admin ->
        val region = call.arg("p_region") ?: ""
        val edges = tables.rows("sfu_edges")
        val edge = edges.firstOrNull { it.s("region").equals(region, true) }
            ?: return@adminRpc buildJsonObject { put("error", "unknown region") }
        val armed = call.arg("p_armed")?.toBoolean() ?: edge.flag("armed")
        val accepting = call.arg("p_accepting")?.toBoolean() ?: edge.flag("accepting")
        val reason = call.arg("p_reason")?.trim().orEmpty()
        val inRotation = edges.count { it.flag("armed") && it.flag("accepting") }
        val leavesRotation = edge.flag("armed") && edge.flag("accepting") && !(armed && accepting)
        if (leavesRotation && inRotation <= 1 && reason.isEmpty()) {
            val error = "A reason is required to take the last edge out of rotation."
            return@adminRpc buildJsonObject { put("error", error) }
        }
        val action = when {
            armed != edge.flag("armed") -> if (armed) "arm" else "disarm"
            accepting != edge.flag("accepting") -> if (accepting) "accept" else "reject"
            else -> "noop"
        }
        tables.update("sfu_edges", { it.s("region") == edge.s("region") }, buildJsonObject {
            put("armed", armed)
            put("accepting", accepting)
        })
        tables.insert("sfu_control_audit", buildJsonObject {
            put("ts", Instant.now().toString())
            put("actor_handle", admin.s("handle"))
            put("region", edge.s("region"))
            put("action", action)
            put("reason", reason.ifEmpty { null })
            put("new_armed", armed)
            put("new_accepting", accepting)
        })
        buildJsonObject {
            put("region", edge.s("region"))
            put("armed", armed)
            put("accepting", accepting)
        }
    }

    // The call figures of the last day and week, by day, hour, SFU region and media, and the newest calls.
    adminRpc("vault_admin_dashboard") { _, _ ->
        val now = Instant.now()
        val calls = calls()
        val day = calls.filter { it.time("started_at")!!.isAfter(now.minus(Duration.ofDays(1))) }
        val answered = day.mapNotNull { duration(it) }
        val members = tables.rows("members")
        buildJsonObject {
            put("totals", buildJsonObject {
                put("calls_24h", day.size)
                put("calls_7d", calls.count { it.time("started_at")!!.isAfter(now.minus(Duration.ofDays(7))) })
                put("media_yes_24h", day.count { it.flag("media") })
                put("failed_24h", day.count { failed(it) })
                put("avg_duration", if (answered.isEmpty()) 0 else answered.sum() / answered.size)
                put("active_1h", day.count { it.time("started_at")!!.isAfter(now.minus(Duration.ofHours(1))) })
                put("members", members.size)
                put("pending", members.count { it.s("status") == "pending" })
            })
            put("per_day", buildJsonArray {
                for (d in 6 downTo 0) {
                    val date = now.atOffset(ZoneOffset.UTC).toLocalDate().minusDays(d.toLong())
                    add(buildJsonObject {
                        put("day", date.toString().substring(5))
                        put("n", calls.count { it.time("started_at")!!.atOffset(ZoneOffset.UTC).toLocalDate() == date })
                    })
                }
            })
            put("per_hour", buildJsonArray {
                for (h in 23 downTo 0) {
                    val from = now.minus(Duration.ofHours(h + 1L))
                    val to = now.minus(Duration.ofHours(h.toLong()))
                    val slot = day.filter { it.time("started_at")!!.let { t -> t.isAfter(from) && !t.isAfter(to) } }
                    add(buildJsonObject {
                        put("hour", "%02d".format(to.atOffset(ZoneOffset.UTC).hour))
                        put("total", slot.size)
                        put("failed", slot.count { failed(it) })
                    })
                }
            })
            put("by_sfu", buildJsonArray {
                day.groupBy { it.s("region") ?: "?" }.forEach { (region, rows) ->
                    add(buildJsonObject {
                        put("sfu", region)
                        put("kind", "calls")
                        put("n", rows.size)
                    })
                    add(buildJsonObject {
                        put("sfu", region)
                        put("kind", "failed")
                        put("n", rows.count { failed(it) })
                    })
                }
            })
            put("by_media", buildJsonObject {
                put("audio", day.count { it.flag("media") && it.s("type") != "video" })
                put("video", day.count { it.flag("media") && it.s("type") == "video" })
                put("none", day.count { !it.flag("media") })
            })
            put("recent", JsonArray(calls.sortedByDescending { it.time("started_at") }.take(10).map { c ->
                buildJsonObject {
                    put("ts", c.s("started_at"))
                    put("caller", c.s("caller"))
                    put("callee", c.s("callee"))
                    put("sfu", c.s("region"))
                    put("media", if (!c.flag("media")) "none" else if (c.s("type") == "video") "video" else "audio")
                    put("end_reason", c.s("end_reason"))
                    put("duration_secs", duration(c))
                }
            }))
        }
    }

    // Members as nodes, who referred whom and who are contacts as edges.
    adminRpc("vault_admin_user_graph") { _, _ ->
        val members = tables.rows("members")
        val handles = members.mapNotNull { it.s("handle") }.toSet()
        buildJsonObject {
            put("nodes", JsonArray(members.map { m ->
                buildJsonObject {
                    put("id", m.s("handle"))
                    put("role", m.s("role") ?: "member")
                    put("status", m.s("status"))
                }
            }))
            put("invite_edges", JsonArray(members.filter { it.s("referral") in handles }.map { m ->
                buildJsonObject {
                    put("from", m.s("referral"))
                    put("to", m.s("handle"))
                }
            }))
            // contacts holds one row each way; the graph draws each pair once.
            put("contact_edges", JsonArray(tables.rows("contacts")
                .filter { it.s("owner_handle") in handles && it.s("handle") in handles }
                .distinctBy { setOf(it.s("owner_handle"), it.s("handle")) }.map { c ->
                    buildJsonObject {
                        put("from", c.s("owner_handle"))
                        put("to", c.s("handle"))
                    }
                }))
        }
    }

    // Lists or retires a catalogue model, logged with the admin's reason.
    adminRpc("vault_admin_set_model_status") { call, admin ->
        val provider = call.arg("p_provider")
        val modelId = call.arg("p_model_id")
        val status = call.arg("p_status")
        if (status !in setOf("listed", "retired")) return@adminRpc buildJsonObject { put("error", "unknown status") }
        val isModel = { row: JsonObject -> row.s("provider") == provider && row.s("model_id") == modelId }
        val model = tables.rows("model_catalog").firstOrNull(isModel)
            ?: return@adminRpc buildJsonObject { put("error", "unknown model") }
        tables.update("model_catalog", isModel, buildJsonObject { put("status", status) })
        tables.insert("model_catalog_audit", buildJsonObject {
            put("ts", Instant.now().toString())
            put("actor_handle", admin.s("handle"))
            put("provider", provider)
            put("model_id", modelId)
            put("action", if (status == "retired") "retire" else "list")
            put("prev_status", model.s("status"))
            put("new_status", status)
            put("reason", call.arg("p_reason") ?: "")
        })
        buildJsonObject {
            put("provider", provider)
            put("model_id", modelId)
            put("status", status)
        }
    }

    // Adds credits to a member's wallet, or takes them, and books the change in their ledger.
    adminRpc("vault_admin_grant_credits") { call, admin ->
        val handle = call.arg("p_handle").orEmpty()
        val amount = call.arg("p_amount")?.toIntOrNull()
            ?: return@adminRpc buildJsonObject { put("error", "amount required") }
        if (tables.rows("members").none { it.s("handle") == handle }) {
            return@adminRpc buildJsonObject { put("error", "no such member") }
        }
        val kind = call.arg("p_kind") ?: "support"
        val source = "admin:${admin.s("handle")}"
        val notes = call.arg("p_notes") ?: ""
        // A grant is a new bucket of the member's wallet (booked with it); a negative one is taken from it.
        if (amount > 0) {
            tables.insert("credit_buckets", buildJsonObject {
                put("member_handle", handle)
                put("source", kind)
                put("remaining", amount)
                put("granted_by", source)
                put("notes", notes)
            })
        } else {
            charge(handle, -amount)
            bookCredits(handle, amount, kind, source, notes, balance(handle))
        }
        buildJsonObject {
            put("handle", handle)
            put("balance", balance(handle))
        }
    }
}

/** Books a change of [handle]'s wallet in their credit ledger, with the wallet's total after it. */
private fun StubBackend.bookCredits(
    handle: String,
    delta: Int,
    kind: String?,
    source: String?,
    notes: String,
    balanceAfter: Int,
) = tables.insert("credit_ledger", buildJsonObject {
    put("handle", handle)
    put("delta", delta)
    put("kind", kind)
    put("source", source)
    put("notes", notes)
    put("balance_after", balanceAfter)
})

/** Seconds from answer to hang-up, null for an unanswered or running call. */
private fun duration(c: JsonObject): Int? = c.s("duration_secs")?.toIntOrNull()

/** A call that ended without two-way media. */
private fun failed(c: JsonObject) = c.s("ended_at") != null && !c.flag("media")
