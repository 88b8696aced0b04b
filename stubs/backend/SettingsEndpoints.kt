/*
 * Stand-in backend endpoints for settings, contacts, connections, invites, billing (issue 9;
 * billing answers unpaid).
 * Registered by StubBackend.start(); see the top of StubBackend.kt for how to add them.
 *
 * Tables: invites {id, code, issued_by_handle, uses, max_uses, revoked, used_by_handle, used_at,
 * expires_at} (a member sees the invites they issued); connection_requests {id, from_handle,
 * to_handle, status pending|accepted|declined|cancelled, source, created_at, responded_at};
 * contacts {owner_handle, handle, status} (one row each way once a request is accepted);
 * activity_log {owner_handle, kind, item_id, title, subtitle, amount, occurred_at, icon_key};
 * members gains discoverable_by_phone, phone, phone_sha256, email. Verification codes go to
 * [StubBackend.sendCode]. Billing is a billing service's stand-in: it answers the member as
 * unpaid, and its checkout and portal pages on this machine take no payment and change nothing.
 */
package com.melrazo.stub.backend

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/** What billing-config offers; purchases are on, and no one has paid. */
val billingProducts = mutableListOf(
    billingProduct("free", "Free", "$0", null, "500"),
    billingProduct("plus", "Plus", "$9", "$90", "5,000"),
    billingProduct("pro", "Pro", "$29", "$290", "20,000"),
)
/** The credit packs billing-config offers. */
val billingPacks = mutableListOf(billingProduct("pack_small", "Small pack", "$5", null, "2,500"))

/** A tier or pack as billing-config lists it; all but the free tier can be bought. */
fun billingProduct(id: String, label: String, price: String, annual: String?, credits: String) = buildJsonObject {
    put("id", id)
    put("label", label)
    put("price_display", price)
    put("annual_price_display", annual)
    put("credits_display", credits)
    put("purchase_enabled", id != "free")
}

/** Verification codes sent, by "<user>|<phone or email>|<address>". */
private val verifyCodes = ConcurrentHashMap<String, String>()

/** The hex SHA-256 of [s] lowercased, as phone-hash discovery matches it. */
private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.lowercase().toByteArray())
    .joinToString("") { "%02x".format(it) }

/** Registers the invites, connections, handle, activity, verification and billing endpoints. */
fun StubBackend.settingsEndpoints() {
    // The caller's handle, and a match for their members row.
    val me = { call: StubCall -> member(call).str("handle")!! }
    val myMember = { call: StubCall -> { row: JsonObject -> row.str("auth_user_id") == call.uid } }
    val pending = { row: JsonObject -> row.str("status") == "pending" }
    val connected = { a: String, b: String ->
        tables.rows("contacts").any { it.str("owner_handle") == a && it.str("handle") == b }
    }
    // The caller's pending request named by p_request_id, as its sender ([from]) or its receiver.
    val request = { call: StubCall, from: Boolean ->
        val id = call.arg("p_request_id")
        val side = if (from) "from_handle" else "to_handle"
        tables.rows("connection_requests").firstOrNull { it.str("id") == id && pending(it) && it.str(side) == me(call) }
            ?: fail(400, "P0001", "This request is no longer pending.")
    }
    // Closes a request with [status]; an accepted one makes the two members contacts both ways.
    val answer = { row: JsonObject, status: String ->
        tables.update("connection_requests", { it.str("id") == row.str("id") }, buildJsonObject {
            put("status", status)
            put("responded_at", Instant.now().toString())
        })
        if (status == "accepted") {
            val a = row.str("from_handle")!!
            val b = row.str("to_handle")!!
            tables.insert("contacts", buildJsonObject {
                put("owner_handle", a)
                put("handle", b)
                put("status", "offline")
            })
            tables.insert("contacts", buildJsonObject {
                put("owner_handle", b)
                put("handle", a)
                put("status", "offline")
            })
        }
        null
    }

    // Invites: a member reads and writes only the invites they issued.
    policies["invites"] = { uid, row ->
        tables.rows("members").any { it.str("auth_user_id") == uid && it.str("handle") == row.str("issued_by_handle") }
    }
    defaults["invites"] = { row ->
        JsonObject(
            mapOf(
                "id" to JsonPrimitive(UUID.randomUUID().toString()),
                "created_at" to JsonPrimitive(Instant.now().toString()),
                "uses" to JsonPrimitive(0),
                "max_uses" to JsonPrimitive(1),
                "revoked" to JsonPrimitive(false),
            ) + row,
        )
    }

    // The caller's requests either way, with the direction and the other member.
    rpc("vault_list_connection_requests") { call ->
        val mine = me(call)
        val rows = tables.rows("connection_requests")
            .filter { it.str("from_handle") == mine || it.str("to_handle") == mine }
        JsonArray(rows.map { row ->
            val incoming = row.str("to_handle") == mine
            JsonObject(row + ("direction" to JsonPrimitive(if (incoming) "incoming" else "outgoing")) +
                ("other_handle" to JsonPrimitive(row.str(if (incoming) "from_handle" else "to_handle"))))
        })
    }
    // A request to another member, once; at most 20 a day.
    rpc("vault_request_connection") { call ->
        val mine = me(call)
        val to = call.arg("p_handle")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
        if (tables.rows("members").none { it.str("handle") == to } || to == mine) {
            fail(400, "P0001", "No VAULT member has that handle.")
        }
        if (connected(mine, to)) fail(400, "P0001", "You're already connected.")
        val open = tables.rows("connection_requests").filter(pending)
        if (open.any { it.str("from_handle") == to && it.str("to_handle") == mine }) {
            fail(400, "P0001", "They already asked you — accept their request.")
        }
        if (open.none { it.str("from_handle") == mine && it.str("to_handle") == to }) {
            val today = Instant.now().minusSeconds(86_400).toString()
            val sentToday = tables.rows("connection_requests")
                .count { it.str("from_handle") == mine && it.str("created_at")!! > today }
            if (sentToday >= 20) fail(429, "P0001", "You can send up to 20 connection requests a day.")
            tables.insert("connection_requests", buildJsonObject {
                put("from_handle", mine)
                put("to_handle", to)
                put("status", "pending")
                put("source", call.arg("p_source"))
            })
        }
        null
    }
    // The receiver accepts or declines, the sender cancels.
    rpc("vault_respond_connection") { call ->
        val accept = (call.body as JsonObject)["p_accept"]?.jsonPrimitive?.boolean == true
        answer(request(call, false), if (accept) "accepted" else "declined")
    }
    rpc("vault_cancel_connection") { call -> answer(request(call, true), "cancelled") }
    rpc("vault_accept_connection_from_handle") { call ->
        val from = call.arg("p_handle")?.lowercase()
        val row = tables.rows("connection_requests")
            .firstOrNull { pending(it) && it.str("from_handle") == from && it.str("to_handle") == me(call) }
            ?: fail(400, "P0001", "This request is no longer pending.")
        answer(row, "accepted")
    }
    // Where [mine] stands with [other]: connected, a request either way, or none.
    val state = { mine: String, other: String ->
        val open = tables.rows("connection_requests").filter(pending)
        when {
            connected(mine, other) -> "connected"
            open.any { it.str("from_handle") == mine && it.str("to_handle") == other } -> "pending_out"
            open.any { it.str("from_handle") == other && it.str("to_handle") == mine } -> "pending_in"
            else -> "none"
        }
    }
    // Up to 20 handles starting with the prefix, with where the caller stands with each.
    rpc("vault_search_handles") { call ->
        val mine = me(call)
        val prefix = call.arg("p_prefix").orEmpty()
        if (prefix.length < 3) fail(400, "P0001", "Enter at least 3 characters of their handle.")
        val handles = tables.rows("members").mapNotNull { it.str("handle") }
            .filter { it.startsWith(prefix) && it != mine }
        JsonArray(handles.sorted().take(20).map { h ->
            buildJsonObject {
                put("handle", h)
                put("state", state(mine, h))
            }
        })
    }
    // Members who let others find them by phone and whose phone hash is among those sent.
    rpc("vault_discover_by_phone_hashes") { call ->
        val mine = me(call)
        val hashes = (call.body as JsonObject)["p_hashes"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
        val found = tables.rows("members").filter {
            it["discoverable_by_phone"]?.jsonPrimitive?.boolean == true &&
                it.str("phone_sha256") in hashes &&
                it.str("handle") != mine
        }
        JsonArray(found.map { m ->
            buildJsonObject {
                put("handle", m.str("handle"))
                put("matched_hash", m.str("phone_sha256"))
                put("state", state(mine, m.str("handle")!!))
            }
        })
    }
    rpc("vault_set_discoverable_by_phone") { call ->
        val discoverable = (call.body as JsonObject)["p_discoverable"]!!.jsonPrimitive.boolean
        tables.update("members", myMember(call), buildJsonObject { put("discoverable_by_phone", discoverable) })
        null
    }
    rpc("vault_discoverable_by_phone") { call ->
        JsonPrimitive(member(call)["discoverable_by_phone"]?.jsonPrimitive?.boolean == true)
    }
    // A link that opens a connection request to the caller.
    rpc("vault_connect_link") { call -> JsonPrimitive("https://app.example/?connect=${me(call)}") }
    // A new handle for the caller, when valid and free.
    rpc("vault_rename_handle") { call ->
        val new = call.arg("p_new_handle").orEmpty()
        if (!Regex("^[a-z0-9_]{3,20}$").matches(new)) {
            fail(400, "P0001", "A handle is 3 to 20 letters, digits or underscores.")
        }
        if (tables.rows("members").any { it.str("handle") == new }) fail(409, "P0001", "That handle is taken.")
        tables.update("members", myMember(call), buildJsonObject { put("handle", new) })
        JsonPrimitive(new)
    }

    // Activity log: the member's own rows, newest first.
    rpc("vault_activity_log") { call ->
        val limit = (call.body as JsonObject)["p_limit"]?.jsonPrimitive?.int ?: 200
        val rows = tables.rows("activity_log").filter { it.str("owner_handle") == me(call) }
        JsonArray(rows.sortedByDescending { it.str("occurred_at") }.take(limit))
    }
    // One item of the caller's log, or all of them, goes.
    rpc("vault_hide_activity_item") { call ->
        val mine = me(call)
        val removed = tables.delete("activity_log") {
            it.str("owner_handle") == mine &&
                it.str("kind") == call.arg("p_kind") &&
                it.str("item_id") == call.arg("p_item_id")
        }
        if (removed.isEmpty()) fail(404, "P0001", "That item is already gone.")
        null
    }
    rpc("vault_clear_activity") { call ->
        val mine = me(call)
        tables.delete("activity_log") { it.str("owner_handle") == mine }
        null
    }

    // Verification: send-/check-(phone|email)-verification; the code goes to the log.
    for (key in listOf("phone", "email")) {
        function("send-$key-verification") { call ->
            val address = call.arg(key)?.trim().orEmpty()
            if (address.isEmpty()) fail(400, "invalid_$key", "Enter your $key first.")
            val code = Random.nextInt(100_000, 1_000_000).toString()
            verifyCodes["${call.uid}|$key|$address"] = code
            sendCode(address, "Your VAULT verification code is $code")
            buildJsonObject { put("ok", true) }
        }
        function("check-$key-verification") { call ->
            val address = call.arg(key)?.trim().orEmpty()
            if (verifyCodes["${call.uid}|$key|$address"] != call.arg("code")) {
                fail(400, "invalid_code", "That code is wrong or has expired.")
            }
            verifyCodes.remove("${call.uid}|$key|$address")
            tables.update("members", myMember(call), buildJsonObject {
                put(key, address)
                if (key == "phone") put("phone_sha256", sha256(address))
            })
            buildJsonObject { put("ok", true) }
        }
    }

    // Billing: the wallet from the member's credit buckets, the AI usage from their ledger; tier free,
    // no subscription.
    function("billing-config") { call ->
        val mine = me(call)
        val buckets = buckets(mine)
        val balance = balance(mine)
        val usage = tables.rows("credit_ledger").filter { it.str("handle") == mine && it.str("kind") == "usage" }
            .reversed().take(20)
        buildJsonObject {
            put("balance", balance)
            put("balance_display", "%,d".format(balance))
            put("tier", "free")
            put("current_product_id", JsonNull)
            put("purchases_enabled", true)
            put("purchase_channel", buildJsonObject { put("android", "stripe") })
            put("tiers", JsonArray(billingProducts))
            put("packs", JsonArray(billingPacks))
            put("buckets", JsonArray(buckets.mapIndexed { i, b -> JsonObject(b + ("id" to JsonPrimitive(i + 1))) }))
            put("recent_usage", JsonArray(usage.mapIndexed { i, u -> JsonObject(u + ("id" to JsonPrimitive(i + 1))) }))
            put("manage_subscription_enabled", true)
        }
    }
    // Checkout and portal sessions open this machine's billing pages; nothing is charged.
    function("stripe-checkout-session") { call ->
        val id = call.arg("product_id")
        val product = (billingProducts + billingPacks)
            .firstOrNull { it.str("id") == id && it["purchase_enabled"]!!.jsonPrimitive.boolean }
            ?: return@function buildJsonObject { put("error", "purchases_not_enabled") }
        val session = tables.insert("checkout_sessions", buildJsonObject {
            put("member_handle", me(call))
            put("product_id", product.str("id"))
            put("interval", call.arg("interval"))
            put("status", "open")
        })
        buildJsonObject { put("url", "${System.getProperty("vault.backend")}/billing/checkout/${session.str("id")}") }
    }
    function("stripe-portal-session") { call ->
        buildJsonObject { put("url", "${System.getProperty("vault.backend")}/billing/portal/${me(call)}") }
    }
    routes += {
        get("/billing/{page}/{id}") {
            call.respondText(
                "<html><body><h1>Billing stand-in: ${call.parameters["page"]}</h1>" +
                    "<p>No payment is taken here.</p></body></html>",
                ContentType.Text.Html,
            )
        }
    }
}
