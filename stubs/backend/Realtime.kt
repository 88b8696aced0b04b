/*
 * Stand-in for Supabase Realtime's socket (/realtime/v1/websocket?apikey=…&vsn=1.0.0), Phoenix v1
 * JSON frames: phx_join (payload.access_token, config.postgres_changes) is answered by phx_reply
 * ok (or error for a bad token), heartbeat on topic "phoenix" by phx_reply ok. Every row the
 * table store writes goes out as a postgres_changes event to the subscriptions whose (event,
 * schema, table) match and whose user the table's policy lets see it.
 */
package com.melrazo.stub.backend

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/** The open sockets and their subscriptions; [changed] sends each written row to those that may see it. */
class Realtime(private val backend: StubBackend) {
    /** One socket and its queue of outgoing frames. */
    private class Conn(val ws: DefaultWebSocketServerSession) { val out = Channel<String>(Channel.UNLIMITED) }
    /** A joined topic: its user and the postgres_changes it asked for. */
    private class Sub(val conn: Conn, val topic: String, val uid: String, val changes: List<JsonObject>)

    private val conns = CopyOnWriteArrayList<Conn>()
    private val subs = CopyOnWriteArrayList<Sub>()

    /** Closes every open socket, as a dropped network would. */
    fun dropConnections() = runBlocking {
        conns.forEach { it.ws.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }
    }

    /** Joined subscriptions, topic per user id. */
    fun subscribers(): List<Pair<String, String>> = subs.map { it.uid to it.topic }

    /** Runs one socket: heartbeats and phx_join frames in, replies and change events out. */
    internal suspend fun serve(ws: DefaultWebSocketServerSession) {
        if (ws.call.request.queryParameters["apikey"] != StubBackend.ANON_KEY) {
            return ws.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "apikey"))
        }
        val conn = Conn(ws).also { conns += it }
        val writer = ws.launch { for (text in conn.out) ws.send(Frame.Text(text)) }
        try {
            for (frame in ws.incoming) {
                val msg = runCatching { Json.parseToJsonElement((frame as Frame.Text).readText()).jsonObject }
                    .getOrNull() ?: continue
                val topic = msg.text("topic") ?: continue
                val ref = msg["ref"] ?: JsonNull
                val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
                when (msg.text("event")) {
                    "heartbeat" -> reply(conn, topic, ref, "ok", JsonObject(emptyMap()))
                    "phx_join" -> {
                        val uid = payload.text("access_token")?.let { backend.auth.verify(it) }
                        if (uid == null) {
                            reply(conn, topic, ref, "error", buildJsonObject { put("reason", "Invalid JWT") })
                            continue
                        }
                        val changes = (payload["config"] as? JsonObject)?.get("postgres_changes")?.jsonArray.orEmpty()
                            .map { it.jsonObject }
                        subs.removeIf { it.conn == conn && it.topic == topic }
                        subs += Sub(conn, topic, uid, changes)
                        reply(conn, topic, ref, "ok", buildJsonObject {
                            putJsonArray("postgres_changes") {
                                changes.forEachIndexed { i, c -> add(JsonObject(c + ("id" to JsonPrimitive(i)))) }
                            }
                        })
                    }
                }
            }
        } finally {
            subs.removeIf { it.conn == conn }
            conns -= conn
            conn.out.close()
            writer.cancel()
        }
    }

    /** Called by the table store for each row written. */
    internal fun changed(table: String, type: String, record: JsonObject) {
        val policy = backend.policies[table]
        for (sub in subs) {
            // The ids of the subscription's postgres_changes entries this write matches.
            val ids = sub.changes.indices.filter { i ->
                val c = sub.changes[i]
                c.text("event").let { it == type || it == "*" } &&
                    c.text("schema") == "public" &&
                    c.text("table") == table
            }
            if (ids.isEmpty() || (policy != null && !policy(sub.uid, record))) continue
            sub.conn.out.trySend(buildJsonObject {
                put("topic", sub.topic)
                put("event", "postgres_changes")
                put("ref", JsonNull)
                putJsonObject("payload") {
                    putJsonObject("data") {
                        put("schema", "public")
                        put("table", table)
                        put("type", type)
                        put("commit_timestamp", Instant.now().toString())
                        put("record", record)
                    }
                    putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
                }
            }.toString())
        }
    }

    /** Queues a phx_reply to [ref] on [topic]. */
    private fun reply(conn: Conn, topic: String, ref: JsonElement, status: String, response: JsonObject) {
        conn.out.trySend(buildJsonObject {
            put("topic", topic)
            put("event", "phx_reply")
            put("ref", ref)
            putJsonObject("payload") {
                put("status", status)
                put("response", response)
            }
        }.toString())
    }

    /** A field as text, or null. */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
