/*
 * Keeps one websocket to the realtime endpoint built from VaultConfig and uses it for
 * Phoenix-style channel joins, broadcast sends and heartbeats. A token or a send starts the socket
 * through connectIfIdle; openSocket then joins every known topic, starts the heartbeat and reads
 * frames until the stream ends. An ok phx_reply marks its topic confirmed and flushes sends queued
 * for it, while broadcast frames go to the topic's handler. When the read loop ends or connecting
 * fails, scheduleReconnect drops the session and confirmations and retries with growing delays
 * while a token and subscriptions remain. The topic sets, the send queue and both counters are
 * changed under mutex.
 */
package com.melrazo.app.net

import com.melrazo.app.VaultConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.url
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object BroadcastClient {
    private const val TAG = "BroadcastClient"

    @Volatile private var bearerToken: String? = null
    /**
     * One handler per topic, so subscribing again replaces it; scheduleReconnect retries only
     * while this map is non-empty.
     */
    private val subscriptions = mutableMapOf<String, suspend (String, JsonObject) -> Unit>()
    private val joinedTopics  = mutableSetOf<String>()   // all topics intended to be joined
    private val joinedConfirmed = mutableSetOf<String>() // topics that got phx_reply OK
    /**
     * Entries pair the bare topic with a complete frame; flushPending sends and removes a topic's
     * entries once its join is confirmed.
     */
    private val pendingSends = mutableListOf<Pair<String, JsonObject>>() // queued before phx_reply
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json  = Json { ignoreUnknownKeys = true }

    private val http = HttpClient(OkHttp) { install(WebSockets) }
    private var session: WebSocketSession? = null
    private var heartbeatJob: Job? = null
    private var connectionJob: Job? = null
    /**
     * Shared by joins, broadcasts and heartbeats and always incremented under mutex, so each frame
     * gets its own ref.
     */
    private var refCounter = 0
    /**
     * Grows by one per scheduled retry and drops back to 0 on any ok phx_reply.
     */
    private var reconnectAttempts = 0

    /**
     * A null token stops new connections through connectIfIdle but leaves an open socket as it is.
     */
    suspend fun setBearerToken(token: String?) {
        mutex.withLock {
            bearerToken = token
            connectIfIdle()
        }
    }

    /**
     * With a socket already open the join goes out at once; otherwise openSocket joins the topic
     * when it connects.
     */
    suspend fun subscribe(topic: String, onEvent: suspend (String, JsonObject) -> Unit) {
        mutex.withLock {
            subscriptions[topic] = onEvent
            joinedTopics.add(topic)
        }
        if (session == null) return
        sendJoin(topic)
    }

    /**
     * Only local bookkeeping with no leave frame; later broadcasts for the topic find no handler
     * in handleFrame and are dropped.
     */
    suspend fun unsubscribe(topic: String) {
        mutex.withLock {
            subscriptions.remove(topic)
            joinedTopics.remove(topic)
            joinedConfirmed.remove(topic)
        }
    }

    suspend fun send(topic: String, event: String, payload: JsonObject) {
        val needsJoin = mutex.withLock { topic !in joinedTopics }
        // An unjoined topic gets a no-op handler, so the channel is joined but its incoming
        // broadcasts are ignored.
        if (needsJoin) subscribe(topic) { _, _ -> }   // join the channel first
        val frame = mutex.withLock {
            refCounter++
            buildJsonObject {
                put("topic", "realtime:$topic")
                put("event", "broadcast")
                put("ref", refCounter.toString())
                put("payload", buildJsonObject {
                    put("type", "broadcast")
                    put("event", event)
                    put("payload", payload)
                })
            }
        }
        // Queue if channel not yet confirmed: wait for phx_reply first. The check and the queueing
        // share one lock, so a reply that lands meanwhile still finds the frame to flush.
        val confirmed = mutex.withLock {
            (topic in joinedConfirmed && session != null).also { if (!it) pendingSends.add(topic to frame) }
        }
        // The frame now waits in pendingSends; if no socket is up or pending, one is started, and
        // its ok join reply flushes the frame.
        if (!confirmed) {
            mutex.withLock { connectIfIdle() }
            return
        }
        val ws = session ?: return
        // Send errors are swallowed, so a frame that fails here is lost.
        runCatching { ws.send(Frame.Text(frame.toString())) }
    }

    /**
     * Clears the token along with every topic and queued frame, so nothing reconnects through
     * connectIfIdle until setBearerToken is called again.
     */
    suspend fun disconnect() {
        heartbeatJob?.cancel(); heartbeatJob = null
        connectionJob?.cancel(); connectionJob = null
        runCatching { session?.close() }
        session = null
        mutex.withLock { subscriptions.clear(); joinedTopics.clear(); joinedConfirmed.clear(); pendingSends.clear(); bearerToken = null }
    }

    // ── private ───────────────────────────────────────────────────────────────

    /**
     * Opens the socket when there is a token and no socket is open, connecting or waiting to
     * reconnect, so there is never a second one. Called under [mutex].
     */
    private fun connectIfIdle() {
        // connectionJob stays active both through a whole openSocket run and through a reconnect
        // backoff.
        if (bearerToken != null && session == null && connectionJob?.isActive != true) {
            connectionJob = scope.launch { openSocket() }
        }
    }

    private suspend fun openSocket() {
        val token = bearerToken ?: return
        val baseUrl = VaultConfig.supabaseURL
        val wsUrl = (if (baseUrl.startsWith("https")) "wss" else "ws") + "://" +
            baseUrl.removePrefix("https://").removePrefix("http://") +
            "/realtime/v1/websocket?apikey=${VaultConfig.supabaseAnonKey}&vsn=1.0.0"
        runCatching {
            val ws = http.webSocketSession { url(wsUrl) }
            // Must be set before the joins, since sendJoin returns early while session is null.
            session = ws
            // Join all known channels before entering main read loop
            val topics = mutex.withLock { joinedTopics.toList() }
            topics.forEach { sendJoin(it, token) }
            startHeartbeat()
            // Suspends until the incoming stream ends, keeping openSocket and therefore
            // connectionJob active for the life of the connection.
            readLoop(ws)
        }.onFailure {
            SentryLogcatAdapter.w(TAG, "openSocket failed: ${it.message}")
            scheduleReconnect()
        }
    }

    private suspend fun sendJoin(topic: String, accessToken: String? = null) {
        val ws = session ?: return
        // Falls back to an empty access token when none is passed or stored.
        val token = accessToken ?: bearerToken ?: ""
        val ref = mutex.withLock { refCounter++; refCounter }
        val frame = buildJsonObject {
            put("topic", "realtime:$topic")
            put("event", "phx_join")
            put("ref", ref.toString())
            put("payload", buildJsonObject {
                // self false keeps the server from echoing this client's own broadcasts back to
                // it.
                put("config", buildJsonObject { put("broadcast", buildJsonObject { put("self", false); put("ack", false) }) })
                put("access_token", token)
            })
        }
        runCatching { ws.send(Frame.Text(frame.toString())) }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                // The first heartbeat goes out 30 s after connecting; the loop stops when the
                // session is gone or a send fails.
                delay(30_000)
                val ws = session ?: break
                val ref = mutex.withLock { refCounter++; refCounter }
                val hb = buildJsonObject { put("topic", "phoenix"); put("event", "heartbeat"); put("payload", buildJsonObject {}); put("ref", ref.toString()) }
                if (runCatching { ws.send(Frame.Text(hb.toString())) }.isFailure) break
            }
        }
    }

    private suspend fun readLoop(ws: WebSocketSession) {
        runCatching {
            for (frame in ws.incoming) {
                if (frame is Frame.Text) handleFrame(frame.readText())
            }
        }
        // Reached both when the stream closes normally and when reading throws.
        scheduleReconnect()
    }

    private suspend fun handleFrame(raw: String) {
        // Frames that are not JSON objects, or that lack event or topic, are ignored.
        val obj = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val event = obj["event"]?.jsonPrimitive?.content ?: return
        val topicRaw = obj["topic"]?.jsonPrimitive?.content ?: return
        // "realtime:room1" becomes "room1", matching the keys used in subscriptions and
        // joinedConfirmed.
        val topic = topicRaw.removePrefix("realtime:")

        when (event) {
            "phx_reply" -> {
                val payload = obj["payload"]?.jsonObject ?: return
                val status = payload["status"]?.jsonPrimitive?.content
                // A reply with any other status leaves the topic unconfirmed and its sends queued.
                if (status == "ok") {
                    mutex.withLock { joinedConfirmed.add(topic); reconnectAttempts = 0 }
                    flushPending(topic)
                }
            }
            "phx_close", "phx_error" -> {
                // Closes the whole socket, not only the channel the event names.
                runCatching { session?.close() }
                session = null
            }
            "broadcast" -> {
                val payload = obj["payload"]?.jsonObject ?: return
                val innerEvent = payload["event"]?.jsonPrimitive?.content ?: return
                val innerPayload = payload["payload"]?.jsonObject ?: buildJsonObject {}
                // Looked up under the lock but called outside it, so a handler can call subscribe
                // or send without waiting on the non-reentrant mutex.
                val handler = mutex.withLock { subscriptions[topic] } ?: return
                handler(innerEvent, innerPayload)
            }
        }
    }

    private suspend fun flushPending(topic: String) {
        val toSend = mutex.withLock {
            // Filtering and removing under one lock means a frame queued concurrently is neither
            // lost nor sent twice.
            val mine = pendingSends.filter { it.first == topic }
            pendingSends.removeAll { it.first == topic }
            mine
        }
        // If the session is already gone, the frames taken from the queue are dropped.
        val ws = session ?: return
        toSend.forEach { (_, frame) -> runCatching { ws.send(Frame.Text(frame.toString())) } }
    }

    private fun scheduleReconnect() {
        heartbeatJob?.cancel(); heartbeatJob = null
        runCatching {
            val oldSession = session
            // The old socket is closed in a coroutine because this function cannot suspend.
            scope.launch { oldSession?.close() }
        }
        session = null
        // Clearing confirmations makes sends queue again until each topic is rejoined.
        scope.launch { mutex.withLock { joinedConfirmed.clear() } }
        val token = bearerToken
        // With no token or no subscriptions there is no retry; a later token or send reconnects
        // through connectIfIdle.
        if (token == null || subscriptions.isEmpty()) return
        // Kept as the connection job, so a send or a new token during the backoff opens no other socket.
        connectionJob = scope.launch {
            val attempts = mutex.withLock { reconnectAttempts++; reconnectAttempts }
            // Attempt 1 waits 2 s, 2 waits 4 s, 3 waits 8 s, 4 waits 16 s, and attempt 5 onward is
            // capped at 30 s.
            val delayMs = minOf(30_000L, (1L shl attempts) * 1_000L)  // cap at 30s
            delay(delayMs)
            openSocket()
        }
    }
}
