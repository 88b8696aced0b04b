package com.melrazo.app.net

import android.util.Log
import com.melrazo.app.calls.CallConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * VaultSignalChannel — single multiplexed WebSocket to the Vault Signal relay.
 *
 * Topics:
 *   - `vault_invite_<viewerHandle>`     — personal invite for calls
 *   - `vault_call_<callId>`             — scoped group call signaling
 *
 * Heartbeat every 15 s.
 */
object VaultSignalChannel {

    private const val TAG = "VaultSignal"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val client = HttpClient(OkHttp) { install(WebSockets) }

    private val json =
        Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** topic → handler. */
    private val subscriptions = ConcurrentHashMap<String, suspend (event: String, data: JsonObject) -> Unit>()

    private var connectJob: Job? = null
    private var pingJob: Job? = null
    @Volatile
    private var connected = false
    /**
     * Index into [CallConfig.signalRelays] for the NEXT connect attempt.
     */
    private var urlIdx = 0

    /**
     * Consecutive reconnect attempts. Drives the reconnect backoff
     * (capped at 30 s). Reset to 0 on successful connect.
     */
    private var reconnectAttempts = 0

    /**
     * Outbound queue. Frames sent while the socket is offline (or whose
     * send fails) buffer FIFO and flush on the next successful OPEN.
     */
    private val outbox = Collections.synchronizedList(mutableListOf<String>())

    private var bearerToken: String? = null

    /**
     * Currently-active WebSocket session, or null when offline. Replaced
     * on each (re)connect.
     */
    private var session: DefaultClientWebSocketSession? = null

    suspend fun setBearerToken(token: String?) {
        bearerToken = token
        // If a connect job is already running, the next reconnect will pick
        // up the new token. Otherwise, start one.
        if (token != null && connectJob == null) {
            startConnect()
        }
    }

    /**
     * Subscribe to [topic]. Multiple subscriptions to the same topic
     * overwrite — only one handler per topic at a time.
     */
    suspend fun subscribe(topic: String, onEvent: suspend (event: String, data: JsonObject) -> Unit) {
        // Replaces any earlier handler for the topic.
        subscriptions[topic] = onEvent
        if (bearerToken != null && connectJob == null) {
            startConnect()
        }
    }

    suspend fun unsubscribe(topic: String) {
        subscriptions.remove(topic)
        // We don't tear down the WS — other topics may share it.
    }

    /**
     * Send [payload] on [topic] as the appropriate Vault Signal Worker
     * relay envelope. The caller shape (`{topic, event, payload}`) is
     * translated to the wire shape here; unmapped topic/event pairs are
     * dropped. Frames sent before the WS OPENs are buffered into [outbox]
     * and flushed on the next connect.
     */
    suspend fun send(topic: String, event: String, payload: JsonObject) {
        val envelope = envelopeFor(topic, event, payload)
        if (envelope == null) {
            SentryLogcatAdapter.w(TAG, "drop unmapped send topic=$topic event=$event")
            return
        }
        val text = envelope.toString()
        val sess = session
        // Both checks are needed because the ping watchdog sets [connected] false while [session]
        // may still be set.
        if (!connected || sess == null) {
            outbox.add(text)
            return
        }
        // A failed send is re-queued and goes out on the next successful OPEN.
        runCatching { sess.send(Frame.Text(text)) }
            .onFailure { outbox.add(text) }
    }

    suspend fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        pingJob?.cancel()
        pingJob = null
        runCatching { session?.close() }
        session = null
        connected = false
        // Subscriptions and buffered frames are discarded, not carried into the next connect.
        subscriptions.clear()
        outbox.clear()
        bearerToken = null
        reconnectAttempts = 0
    }

    // --- internals ----------------------------------------------------------

    private fun startConnect() {
        // Cancels any earlier loop so only one connect loop owns [session].
        connectJob?.cancel()
        connectJob = scope.launch { connectLoop() }
    }

    private suspend fun connectLoop() {
        while (scope.isActive && bearerToken != null) {
            // Read the bearer token at connect time; the value from
            // setBearerToken() is the fallback.
            val token = SupabaseAPI.currentBearerToken() ?: bearerToken ?: ""
            val relays = CallConfig.signalRelays
            // Modulo maps the ever-growing index onto the list. With 3 relays, index 4 picks relay
            // 1.
            val relayBase = relays[urlIdx % relays.size]
            val url = "$relayBase?token=$token"
            runCatching {
                client.webSocket(url) {
                    session = this
                    connected = true
                    // Successful OPEN — reset the failover
                    // counter + flush any frames buffered while
                    // we were offline.
                    reconnectAttempts = 0
                    Log.i(TAG, "connected ($relayBase)")
                    // Snapshot and clear under the list's lock before flushing, so frames that [send]
                    // buffers during the flush stay queued.
                    val pending = synchronized(outbox) { ArrayList(outbox).also { outbox.clear() } }
                    for (frame in pending) {
                        // Inside the session block this `send` is the session's own frame send,
                        // not [send] above. A frame that fails here goes back in [outbox].
                        runCatching { send(Frame.Text(frame)) }.onFailure { outbox.add(frame) }
                    }
                    // Started after the flush, with [connected] already true, so the ping loop's
                    // guard passes.
                    startPing()
                    for (frame in incoming) {
                        // Server liveness observer: any inbound frame
                        // (pong included) counts as liveness proof.
                        lastRxAtMs = System.currentTimeMillis()
                        if (frame is Frame.Text) {
                            handleFrame(frame.readText())
                        }
                    }
                }
            }.onFailure { err ->
                SentryLogcatAdapter.w(TAG, "ws error: ${err.message}")
            }

            // Disconnected — clear state and move to the next relay.
            connected = false
            session = null
            pingJob?.cancel()
            pingJob = null

            // [disconnect] clears [bearerToken], so this loop ends instead of scheduling another
            // attempt.
            if (!scope.isActive) return
            if (bearerToken == null) return
            // The relay index advances after every drop, including after a session that was up.
            // Each reconnect therefore tries the next relay.
            urlIdx += 1
            // Doubling backoff, 2 s up to 30 s.
            reconnectAttempts += 1
            // Worked numbers: attempt 1 waits 2 s, then 4, 8 and 16 s. Attempt 5 gives 32, capped
            // to 30 s. From attempt 6 the shift stays at 5, so the wait stays 30 s.
            val factor = 1 shl minOf(reconnectAttempts, 5)
            val backoffMs = minOf(30, factor) * 1000L
            delay(backoffMs)
        }
    }

    /**
     * Client ping every 15 s.
     * Server liveness is mirrored
     * manually: every inbound frame stamps [lastRxAtMs]; if nothing
     * arrives within 10 s of a ping we consider the
     * socket a half-open ghost, cancel the session, and let
     * [connectLoop]'s reconnect take over.
     */
    @Volatile
    private var lastRxAtMs: Long = 0L

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive && connected) {
                delay(15_000L)
                // Re-checked after the sleep, since the socket may have dropped during the 15 s
                // wait.
                if (!isActive || !connected) break
                val sess = session ?: break
                val sentAt = System.currentTimeMillis()
                runCatching { sess.send(Frame.Text("""{"type":"ping"}""")) }
                delay(10_000L)
                // If a reconnect replaced or cleared the session during the wait, this loop
                // belongs to a dead session. It stops without judging the new one.
                if (session !== sess) break
                // No frame of any kind arrived since the ping went out.
                if (lastRxAtMs < sentAt) {
                    SentryLogcatAdapter.w(TAG, "pong deadline missed — socket half-open, bouncing")
                    // Cleared first so [send] buffers into [outbox] while the ghost session is
                    // torn down.
                    connected = false
                    runCatching { sess.close() }
                    // Cancel as well as close, so the `incoming` loop ends even if the close
                    // handshake never completes. [connectLoop] then runs its reconnect path.
                    runCatching { sess.cancel() }
                    break
                }
            }
        }
    }

    /**
     * Translate a caller-shaped `(topic, event, payload)` send into the
     * Vault Signal Worker's relay wire envelope
     * `{ type, call_id, to_handle, data? }`. Returns null for unmapped
     * topic/event pairs.
     *
     * Inbound: peer frames arrive as
     * `{ type, call_id, from_handle, data? }`; [handleFrame] maps them
     * back onto the per-topic / per-event shape callers expect.
     */
    private fun envelopeFor(topic: String, event: String, payload: JsonObject): JsonObject? {
        // Personal invite topic — `vault_invite_<viewerHandle>`.
        if (topic.startsWith("vault_invite_")) {
            val toHandle = topic.removePrefix("vault_invite_")
            // A missing callId becomes empty; the frame is still sent.
            val callId = (payload["callId"] as? JsonPrimitive)?.content ?: ""
            return when (event) {
                "call:invite" -> buildJsonObject {
                    put("type", "invite")
                    put("call_id", callId)
                    put("to_handle", toHandle)
                    put("data", buildJsonObject {
                        put("callType", (payload["type"] as? JsonPrimitive)?.content ?: "audio")
                        // Only these keys are forwarded, copied as-is; any other payload key is
                        // dropped.
                        for (k in listOf("callKind", "groupId", "title", "driver", "members", "callKeyEnv", "e2eeCap")) {
                            payload[k]?.let { put(k, it) }
                        }
                    })
                }
                "call:accept" -> buildJsonObject {
                    put("type", "accept"); put("call_id", callId); put("to_handle", toHandle)
                    // e2eeCap rides on accept.
                    payload["e2eeCap"]?.let { put("data", buildJsonObject { put("e2eeCap", it) }) }
                }
                "call:decline" -> buildJsonObject {
                    put("type", "decline"); put("call_id", callId); put("to_handle", toHandle)
                    (payload["reason"] as? JsonPrimitive)?.let { put("data", buildJsonObject { put("reason", it.content) }) }
                }
                "call:cancel" -> buildJsonObject {
                    put("type", "cancel"); put("call_id", callId); put("to_handle", toHandle)
                    (payload["reason"] as? JsonPrimitive)?.let { put("data", buildJsonObject { put("reason", it.content) }) }
                }
                else -> null
            }
        }
        // Scoped group call topic — `vault_call_<callId>`.
        if (topic.startsWith("vault_call_")) {
            val callId = topic.removePrefix("vault_call_")
            // The recipient handle comes from the payload's "to" field and is blank when absent.
            val toHandle = (payload["to"] as? JsonPrimitive)?.content ?: ""
            return when (event) {
                "member_joined" -> buildJsonObject {
                    put("type", "member_joined"); put("call_id", callId); put("to_handle", toHandle)
                    put("data", buildJsonObject {
                        payload["member"]?.let { put("member", it) }
                        payload["snapshot"]?.let { put("snapshot", it) }
                    })
                }
                "member_left" -> buildJsonObject {
                    put("type", "member_left"); put("call_id", callId); put("to_handle", toHandle)
                    put("data", buildJsonObject {
                        payload["member"]?.let { put("member", it) }
                        payload["driver"]?.let { put("driver", it) }
                        payload["snapshot"]?.let { put("snapshot", it) }
                    })
                }
                "rotate" -> buildJsonObject {
                    put("type", "rotate"); put("call_id", callId); put("to_handle", toHandle)
                    // A missing or non-numeric attempt is sent as 0.
                    put("data", buildJsonObject { put("attempt", payload["attempt"]?.let { (it as? JsonPrimitive)?.content?.toIntOrNull() } ?: 0) })
                }
                "failover_end" -> buildJsonObject {
                    put("type", "failover_end"); put("call_id", callId); put("to_handle", toHandle)
                }
                "e2ee_downgrade" -> buildJsonObject {
                    put("type", "e2ee_downgrade"); put("call_id", callId); put("to_handle", toHandle)
                }
                "bye" -> buildJsonObject {
                    put("type", "bye"); put("call_id", callId); put("to_handle", toHandle)
                }
                else -> null
            }
        }
        return null
    }

    private suspend fun handleFrame(raw: String) {
        // Malformed JSON, a non-object frame or a missing type is silently ignored.
        val frame = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val type = (frame["type"] as? JsonPrimitive)?.content ?: return
        val from = (frame["from_handle"] as? JsonPrimitive)?.content ?: ""
        val callId = (frame["call_id"] as? JsonPrimitive)?.content ?: ""
        // A missing or non-object data field becomes an empty object, so the lookups below yield
        // null.
        val data = frame["data"] as? JsonObject ?: JsonObject(emptyMap())
        when (type) {
            // Personal invite events — delivered in client shape
            // (`call:invite` / `call:accept` / `call:decline` /
            // `call:cancel`) to every invite-topic subscription.
            "invite" -> deliverInvite("call:invite", buildJsonObject {
                put("callId", callId); put("from", from)
                put("type", data["callType"]?.let { (it as? JsonPrimitive)?.content } ?: "audio")
                // Falls back to "direct" when the sender omitted callKind.
                put("callKind", data["callKind"] ?: JsonPrimitive("direct"))
                data["groupId"]?.let { put("groupId", it) }
                data["title"]?.let { put("title", it) }
                data["driver"]?.let { put("driver", it) }
                data["members"]?.let { put("members", it) }
                data["callKeyEnv"]?.let { put("callKeyEnv", it) }
                data["e2eeCap"]?.let { put("e2eeCap", it) }
            })
            "accept" -> deliverInvite("call:accept", buildJsonObject {
                put("callId", callId); put("from", from)
                data["e2eeCap"]?.let { put("e2eeCap", it) }
            })
            "decline" -> deliverInvite("call:decline", buildJsonObject {
                put("callId", callId); put("from", from)
                put("reason", (data["reason"] as? JsonPrimitive)?.content ?: "")
            })
            "cancel" -> deliverInvite("call:cancel", buildJsonObject {
                // Cancel events carry no sender handle.
                put("callId", callId)
                put("reason", (data["reason"] as? JsonPrimitive)?.content ?: "")
            })
            // Scoped group call topic — per-call handler.
            "member_joined", "member_left" -> {
                // The handler is looked up by the frame's call_id. Events for calls with no
                // subscription are dropped.
                val handler = subscriptions["vault_call_$callId"] ?: return
                handler(type, buildJsonObject {
                    put("from", from)
                    data["member"]?.let { put("member", it) }
                    data["driver"]?.let { put("driver", it) }
                    data["snapshot"]?.let { put("snapshot", it) }
                })
            }
            "rotate" -> {
                val handler = subscriptions["vault_call_$callId"] ?: return
                handler("rotate", buildJsonObject {
                    put("from", from)
                    put("attempt", (data["attempt"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)
                })
            }
            "failover_end" -> {
                val handler = subscriptions["vault_call_$callId"] ?: return
                handler("failover_end", buildJsonObject { put("from", from) })
            }
            "e2ee_downgrade" -> {
                val handler = subscriptions["vault_call_$callId"] ?: return
                handler("e2ee_downgrade", buildJsonObject { put("from", from) })
            }
            "bye" -> {
                val handler = subscriptions["vault_call_$callId"] ?: return
                handler("bye", buildJsonObject { put("from", from) })
            }
            // Protocol acks are structural, not call events.
            "pong", "err" -> Unit
            // Unknown frame types are ignored.
            else -> Unit
        }
    }

    /**
     * Deliver a personal-invite client-shape event to every invite topic
     * subscription.
     */
    private suspend fun deliverInvite(event: String, payload: JsonObject) {
        // Iterates a snapshot, so a handler that subscribes or unsubscribes does not change which
        // handlers receive this event.
        for ((topic, handler) in subscriptions.entries.toList()) {
            if (topic.startsWith("vault_invite_")) handler(event, payload)
        }
    }
}
