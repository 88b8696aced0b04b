/*
 * Stand-in backend endpoints for calls (issue 10), registered by StubBackend.start():
 * - the call RPCs: vault_record_call_start/accept/end (rows of call_history, one per member, which
 *   the Calls tab reads), vault_record_call_diag, vault_call_stage, and the group-call roster
 *   (vault_start_group_call, vault_invite_group_call, vault_join_group_call, vault_leave_group_call,
 *   vault_group_call_snapshot);
 * - vault_client_config's call fields (timeouts, the armed SFU edges of sfu_edges, signal relays)
 *   naming this machine;
 * - functions/v1/notify-call: a push (with the caller as from_handle, as the relay names it) to
 *   each device the target member registered in push_subscriptions, kept in [callPushes] for the
 *   host (a test) to hand to the app's push service;
 * - functions/v1/livekit-token (the asked region's edge while in rotation, else the first that is)
 *   and the stand-in LiveKit media server (/livekit/rtc): who is in each call's room and what they
 *   publish, data packets relayed (stubs/livekit's Room talks to it);
 * - the call-signalling relay (/signal/ws): VaultSignalChannel's frames {type, call_id, to_handle,
 *   data} go to the sockets of to_handle (or of the call's other members) with from_handle set.
 * The app only accepts https edges and allow-listed wss relays, so these are served through a TLS
 * front on this machine ([tlsBase]); its certificate is made here and trusted through the JVM's
 * javax.net.ssl.trustStore, and the relay URL reaches the allowlist through the setting vault.signal.
 */
package com.melrazo.stub.backend

import io.ktor.server.routing.get
import io.ktor.server.response.respondText
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Pushes notify-call sent: {target_handle, token, data}, in order. */
val callPushes = CopyOnWriteArrayList<JsonObject>()

/**
 * Whether [handle] has a socket on the call-signalling relay (for the host, a test, to know
 * invites can reach it).
 */
fun relayOnline(handle: String) = relaySockets[handle.lowercase()].orEmpty().isNotEmpty()

/** https://127.0.0.1:<port> of the TLS front. */
lateinit var tlsBase: String

/** A group call's roster: each member's state (invited, joined, left, declined). */
private class GroupCall(
    val id: String,
    val kind: String,
    val media: String,
    val groupId: String?,
    val title: String?,
    val driver: String,
) {
    var status = "active"
    val members = LinkedHashMap<String, String>()
    /** The snapshot the group-call RPCs answer. */
    fun json() = buildJsonObject {
        put("call_id", id)
        put("kind", kind)
        put("media_kind", media)
        put("group_id", groupId)
        put("title", title)
        put("status", status)
        put("driver_handle", driver)
        put("max_participants", 8)
        put("members", buildJsonArray {
            members.forEach { (h, s) ->
                add(buildJsonObject {
                    put("handle", h)
                    put("state", s)
                })
            }
        })
    }
}

/** One participant's socket in a media room and the track sources it publishes. */
private class RoomMember(
    val session: DefaultWebSocketServerSession,
    val tracks: MutableSet<String> = ConcurrentHashMap.newKeySet(),
)

/** Running group calls by call id. */
private val groupCalls = ConcurrentHashMap<String, GroupCall>()
/** Each handle's open relay sockets. */
private val relaySockets = ConcurrentHashMap<String, CopyOnWriteArrayList<DefaultWebSocketServerSession>>()
/** Media-room tokens handed out: token → (room, identity). */
private val liveKitTokens = ConcurrentHashMap<String, Pair<String, String>>()
/** Each media room's participants by identity. */
private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, RoomMember>>()

/** A column as text, or null. */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** The lowercased handle of the auth user [uid], or null. */
private fun StubBackend.handleOfUser(uid: String?): String? =
    tables.rows("members").firstOrNull { it.text("auth_user_id") == uid }?.text("handle")?.lowercase()

/** The auth user id of [handle]'s member, or null. */
private fun StubBackend.userOfHandle(handle: String): String? =
    tables.rows("members").firstOrNull { it.text("handle").equals(handle, ignoreCase = true) }?.text("auth_user_id")

/** The SFU edges the admin console keeps armed and accepting. */
private fun StubBackend.edgesInRotation() =
    tables.rows("sfu_edges").filter { it["armed"] == JsonPrimitive(true) && it["accepting"] == JsonPrimitive(true) }

/** The caller's handle; 403 for a user without a members row. */
private fun StubBackend.callerHandle(call: StubCall): String =
    handleOfUser(call.uid) ?: fail(403, "42501", "not a member")

/** The group call p_call_id names and the caller's handle; 404/403 unless the caller is on its roster. */
private fun StubBackend.groupCall(call: StubCall): Pair<GroupCall, String> {
    val me = callerHandle(call)
    val g = groupCalls[call.arg("p_call_id")] ?: fail(404, "P0002", "no such call")
    if (me !in g.members) fail(403, "42501", "not in this call")
    return g to me
}

/** Marks [handle] left or declined; the call ends when no one, or one with no one invited, is in it. */
private fun GroupCall.leave(handle: String, state: String) {
    members[handle] = state
    val alone = members.values.count { it == "joined" } <= 1 && "invited" !in members.values
    if (alone || "joined" !in members.values) status = "ended"
}

/** Starts the TLS front and registers the call RPCs, functions, media server and relay. */
fun StubBackend.callsEndpoints() {
    startTlsFront()
    val relay = "${tlsBase.replace("https://", "wss://")}/signal/ws"
    System.setProperty("vault.signal", relay)
    val baseConfig = rpcs["vault_client_config"]
    rpc("vault_client_config") { call ->
        JsonObject((baseConfig?.invoke(call) as? JsonObject).orEmpty() + buildJsonObject {
            put("call_timeouts", buildJsonObject {
                put("ring_ms", 10_000)
                put("connect_ms", 15_000)
            })
            // The SFU edges the admin console keeps (sfu_edges), armed and accepting; each is served on
            // this machine.
            put("call_edges", JsonArray(edgesInRotation().map { e ->
                buildJsonObject {
                    put("region", e.text("region"))
                    put("url", "$tlsBase/livekit/")
                    put("label", e.text("label"))
                }
            }))
            put("signal_relays", buildJsonArray { add(JsonPrimitive(relay)) })
        })
    }

    // One call_history row per member, owned by that member's auth user.
    policies["call_history"] = { uid, row -> row.text("user_id") == uid }
    // The caller starts a 1:1 call: a row for them (outbound) and for the callee (inbound).
    rpc("vault_record_call_start") { call ->
        val caller = callerHandle(call)
        if (!caller.equals(call.arg("p_caller"), ignoreCase = true)) {
            fail(403, "42501", "caller is not the signed-in member")
        }
        val callee = call.arg("p_callee")?.lowercase() ?: fail(400, "P0001", "callee required")
        val calleeUser = userOfHandle(callee) ?: fail(404, "P0002", "no such member")
        val started = Instant.now().toString()
        val sides = listOf(Triple(call.uid, "outbound", callee), Triple(calleeUser, "inbound", caller))
        for ((user, dir, other) in sides) {
            tables.insert("call_history", buildJsonObject {
                put("user_id", user)
                put("call_id", call.arg("p_call_id"))
                put("type", call.arg("p_type") ?: "audio")
                put("direction", dir)
                put("other_handle", other)
                put("started_at", started)
            })
        }
        null
    }
    // The call p_call_id names, when the caller has a call_history row of it.
    fun ownCall(call: StubCall): String {
        val cid = call.arg("p_call_id")
        if (tables.rows("call_history").none { it.text("call_id") == cid && it.text("user_id") == call.uid }) {
            fail(404, "P0002", "no such call")
        }
        return cid!!
    }
    // The answer time, kept from the first accept.
    rpc("vault_record_call_accept") { call ->
        val cid = ownCall(call)
        tables.update(
            "call_history",
            { it.text("call_id") == cid && it["accepted_at"].let { a -> a == null || a is JsonNull } },
            buildJsonObject { put("accepted_at", Instant.now().toString()) },
        )
        null
    }
    // Ends both rows once, with the reason and the seconds since the answer.
    rpc("vault_record_call_end") { call ->
        val cid = ownCall(call)
        val now = Instant.now()
        for (row in tables.rows("call_history").filter { it.text("call_id") == cid && it.text("ended_at") == null }) {
            val secs = row.text("accepted_at")?.let { Duration.between(Instant.parse(it), now).seconds.toInt() }
            tables.update("call_history", { it["id"] == row["id"] }, buildJsonObject {
                put("ended_at", now.toString())
                put("end_reason", call.arg("p_reason"))
                put("duration_secs", secs)
            })
        }
        null
    }
    // Diagnostics and stages are kept as sent, with the caller's handle.
    rpc("vault_record_call_diag") { call ->
        tables.insert("call_diag", JsonObject(call.body.jsonObject + ("handle" to JsonPrimitive(callerHandle(call)))))
        null
    }
    rpc("vault_call_stage") { call ->
        tables.insert("call_stages", JsonObject(call.body.jsonObject + ("handle" to JsonPrimitive(callerHandle(call)))))
        null
    }

    // The invitees given, else the group's members; the caller joins at once.
    rpc("vault_start_group_call") { call ->
        val me = callerHandle(call)
        val gid = call.arg("p_group_id")
        val invitees = (call.body.jsonObject["p_invitees"] as? JsonArray)
            ?.map { it.jsonPrimitive.content.lowercase() }.orEmpty()
            .ifEmpty {
                tables.rows("group_members").filter { it.text("group_id") == gid }
                    .mapNotNull { it.text("member_handle")?.lowercase() }
            }
            .filter { it != me }
        if (invitees.isEmpty()) fail(400, "P0001", "Nobody to call")
        val g = GroupCall(
            call.arg("p_call_id")!!,
            if (gid != null) "group" else "adhoc",
            call.arg("p_media_kind") ?: "audio",
            gid,
            call.arg("p_title"),
            me,
        )
        g.members[me] = "joined"
        invitees.forEach { g.members[it] = "invited" }
        groupCalls[g.id] = g
        g.json()
    }
    rpc("vault_invite_group_call") { call ->
        val me = callerHandle(call)
        val cid = call.arg("p_call_id")!!
        // A 1:1 call grows into a group call that its two members have already joined.
        val g = groupCalls.getOrPut(cid) {
            GroupCall(cid, "adhoc", call.arg("p_media_kind") ?: "audio", null, null, me)
        }
        (call.body.jsonObject["p_invitees"] as JsonArray).map { it.jsonPrimitive.content.lowercase() }.forEach { h ->
            g.members[h] = if (g.members.isEmpty() || h == me || g.members[h] == "joined") "joined" else "invited"
        }
        g.members[me] = "joined"
        g.json()
    }
    // Roster changes answer the call's snapshot.
    rpc("vault_join_group_call") { call ->
        val (g, me) = groupCall(call)
        g.members[me] = "joined"
        g.json()
    }
    rpc("vault_leave_group_call") { call ->
        val (g, me) = groupCall(call)
        g.leave(me, if (call.body.jsonObject["p_decline"] == JsonPrimitive(true)) "declined" else "left")
        g.json()
    }
    rpc("vault_group_call_snapshot") { call -> groupCall(call).first.json() }

    // A call push to each of the target's devices but the excluded one.
    function("notify-call") { call ->
        val body = call.body.jsonObject
        val target = body.text("target_handle") ?: fail(400, "bad_request", "target_handle required")
        val user = userOfHandle(target) ?: fail(404, "not_found", "no such member")
        val devices = tables.rows("push_subscriptions").filter { it.text("auth_user_id") == user }
        val data = JsonObject(body + ("from_handle" to JsonPrimitive(callerHandle(call))))
        for (d in devices.mapNotNull { it.text("token") }.filter { it != body.text("exclude_token") }) {
            callPushes += buildJsonObject {
                put("target_handle", target)
                put("token", d)
                put("data", data)
            }
        }
        buildJsonObject { put("sent", devices.size) }
    }

    // A media-room token for a member of the call, on an SFU edge in rotation.
    function("livekit-token") { call ->
        val me = callerHandle(call)
        val cid = call.body.jsonObject.text("call_id") ?: fail(400, "bad_request", "call_id required")
        val inCall = tables.rows("call_history").any { it.text("call_id") == cid && it.text("user_id") == call.uid } ||
            groupCalls[cid]?.members?.containsKey(me) == true
        if (!inCall) fail(403, "forbidden", "not in this call")
        // The requested region's edge while it is in rotation, else the first edge that is.
        val edges = edgesInRotation()
        val edge = edges.firstOrNull { it.text("region") == call.body.jsonObject.text("region") } ?: edges.firstOrNull()
            ?: fail(503, "no_sfu", "No SFU edge is taking calls")
        val token = UUID.randomUUID().toString()
        liveKitTokens[token] = cid to me
        buildJsonObject {
            put("url", "${tlsBase.replace("https://", "wss://")}/livekit")
            put("token", token)
            put("room", cid)
            put("identity", me)
            put("label", edge.text("label"))
        }
    }

    routes += {
        // What the app's region probe fetches.
        get("/livekit/") { call.respondText("ok") }
        // The media room: the roster on join, then joins, leaves, track changes and data to the others.
        webSocket("/livekit/rtc") {
            val (room, me) = liveKitTokens[call.request.queryParameters["access_token"]] ?: return@webSocket
            val members = rooms.getOrPut(room) { ConcurrentHashMap() }
            suspend fun others(frame: JsonObject) = members.filterKeys { it != me }.values.forEach {
                runCatching { it.session.send(Frame.Text(frame.toString())) }
            }
            send(Frame.Text(buildJsonObject {
                put("type", "join")
                put("participants", buildJsonArray {
                    members.forEach { (id, m) ->
                        add(buildJsonObject {
                            put("identity", id)
                            put("tracks", JsonArray(m.tracks.map { JsonPrimitive(it) }))
                        })
                    }
                })
            }.toString()))
            val self = RoomMember(this)
            members[me] = self
            others(buildJsonObject {
                put("type", "participant_joined")
                put("identity", me)
            })
            try {
                for (frame in incoming) {
                    val f = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                    when (val type = f.text("type")) {
                        "publish", "unpublish" -> {
                            val source = f.text("source")!!
                            if (type == "publish") self.tracks += source else self.tracks -= source
                            others(buildJsonObject {
                                put("type", if (type == "publish") "track_published" else "track_unpublished")
                                put("identity", me)
                                put("source", source)
                            })
                        }
                        "data" -> others(JsonObject(f + ("identity" to JsonPrimitive(me))))
                    }
                }
            } finally {
                members.remove(me, self)
                others(buildJsonObject {
                    put("type", "participant_left")
                    put("identity", me)
                })
            }
        }
        // The relay: a frame goes to to_handle's sockets, or else to the call's other members.
        webSocket("/signal/ws") {
            val me = handleOfUser(auth.verify(call.request.queryParameters["token"].orEmpty())) ?: return@webSocket
            val mine = relaySockets.getOrPut(me) { CopyOnWriteArrayList() }
            mine += this
            try {
                for (frame in incoming) {
                    val f = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                    if (f.text("type") == "ping") {
                        send(Frame.Text("""{"type":"pong"}"""))
                        continue
                    }
                    val to = f.text("to_handle")?.lowercase().orEmpty()
                    val targets = if (to.isNotEmpty()) listOf(to)
                    else groupCalls[f.text("call_id")]?.members?.keys?.filter { it != me }.orEmpty()
                    val out = JsonObject(f - "to_handle" + ("from_handle" to JsonPrimitive(me))).toString()
                    for (h in targets) {
                        relaySockets[h].orEmpty().filter { it !== this }.forEach {
                            runCatching { it.send(Frame.Text(out)) }
                        }
                    }
                }
            } finally { mine -= this }
        }
    }
}

/**
 * Serves https/wss on its own port and hands each connection's bytes to the plain server
 * (vault.backend).
 */
private fun startTlsFront() {
    val dir = Files.createTempDirectory("stub-tls").toFile()
    val ks = File(dir, "server.p12").path
    val ts = File(dir, "trust.p12").path
    val cer = File(dir, "server.cer").path
    val pw = "stubtls"
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    fun keytool(vararg args: String) = check(
        ProcessBuilder(keytool, *args).redirectErrorStream(true).start().waitFor() == 0,
    ) { "keytool ${args[0]} failed" }
    keytool(
        "-genkeypair",
        "-alias", "stub",
        "-keyalg", "EC",
        "-groupname", "secp256r1",
        "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1",
        "-validity", "3650",
        "-keystore", ks,
        "-storetype", "PKCS12",
        "-storepass", pw,
    )
    keytool("-exportcert", "-alias", "stub", "-keystore", ks, "-storepass", pw, "-file", cer)
    keytool(
        "-importcert",
        "-noprompt",
        "-alias", "stub",
        "-file", cer,
        "-keystore", ts,
        "-storetype", "PKCS12",
        "-storepass", pw,
    )
    // The JVM, and so the app's client, trusts the certificate made here.
    System.setProperty("javax.net.ssl.trustStore", ts)
    System.setProperty("javax.net.ssl.trustStorePassword", pw)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
    val keys = KeyStore.getInstance("PKCS12").apply { File(ks).inputStream().use { load(it, pw.toCharArray()) } }
    kmf.init(keys, pw.toCharArray())
    val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    val server = ctx.serverSocketFactory.createServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
    tlsBase = "https://127.0.0.1:${server.localPort}"
    // Each TLS connection is piped both ways to the plain server.
    thread(isDaemon = true, name = "stub-tls") {
        while (true) {
            val client = server.accept()
            thread(isDaemon = true) {
                runCatching {
                    val port = java.net.URI(System.getProperty("vault.backend")).port
                    val plain = Socket("127.0.0.1", port)
                    thread(isDaemon = true) {
                        runCatching { client.getInputStream().copyTo(plain.getOutputStream()) }
                        runCatching { plain.shutdownOutput() }
                    }
                    runCatching { plain.getInputStream().copyTo(client.getOutputStream()) }
                    client.close()
                    plain.close()
                }
            }
        }
    }
}
