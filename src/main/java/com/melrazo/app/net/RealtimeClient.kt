package com.melrazo.app.net

import com.melrazo.app.VaultConfig
import android.util.Log
import com.melrazo.app.chat.Message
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Thin Supabase Realtime (Phoenix protocol v1) WebSocket client. Subscribes to
 * postgres_changes INSERT and UPDATE events on `public.messages` and INSERT events
 * on `public.vault_client_invalidations`, so the UI reacts as soon as a row changes.
 *
 * Reliability model:
 * - Exponential backoff capped at 15s, never permanently dead.
 * - Join authorised with the current session token.
 * - Heartbeat ACK watchdog detects dead connections and force-closes so the
 *   reconnect loop fires promptly.
 * - Join-ACK watchdog re-sends phx_join if the server never confirms.
 * - Caller-supplied [onJoined] runs inside the socket scope so it can fetch
 *   anything missed while the socket was not joined.
 */
object RealtimeClient {
    private const val TAG = "RealtimeClient"
    private const val TOPIC = "realtime:public:messages"
    private const val HEARTBEAT_TOPIC = "phoenix"

    /**
     * SupervisorJob keeps one failing child, such as a callback launch, from cancelling the scope
     * and every other connection coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var connectionJob: Job? = null

    @Volatile private var activeSession: WebSocketSession? = null
    @Volatile private var bearerToken: String? = null
    @Volatile private var onInsert: (suspend (Message) -> Unit)? = null
    @Volatile private var onUpdate: (suspend (Message) -> Unit)? = null
    @Volatile private var onServerInvalidation: (suspend (String) -> Unit)? = null
    @Volatile private var onJoined: (suspend () -> Unit)? = null
    @Volatile private var joinAcked = false
    @Volatile private var lastJoinRef: String? = null
    @Volatile private var pendingHeartbeatRef: String? = null
    @Volatile private var missedHeartbeatReplies = 0
    private var refCounter = 0

    private val httpClient = HttpClient(OkHttp) { install(WebSockets) }
    /**
     * ignoreUnknownKeys lets a row with columns that Message does not declare still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Connects (or reconnects with the new token) and subscribes to changes.
     *
     * @param onInsert Called for every INSERT delivered by Realtime.
     * @param onUpdate Called for UPDATE events; if null, [onInsert] handles both.
     * @param onServerInvalidation Called when vault_client_invalidations receives a row. The
     *   argument is the row's resource value, or "all" if it has none.
     * @param onJoined Called after the server confirms the channel join. The caller
     *   should run a catch-up fetch here to cover any window between the initial
     *   REST fetch and the socket becoming active.
     */
    suspend fun connect(
        token: String,
        onInsert: (suspend (Message) -> Unit)?,
        onUpdate: (suspend (Message) -> Unit)? = null,
        onServerInvalidation: (suspend (String) -> Unit)? = null,
        onJoined: (suspend () -> Unit)? = null,
    ) {
        mutex.withLock {
            bearerToken = token
            this.onInsert = onInsert
            this.onUpdate = onUpdate
            this.onServerInvalidation = onServerInvalidation
            this.onJoined = onJoined
            // Cancelling the previous loop first keeps only one reconnect loop alive at a time.
            connectionJob?.cancel()
            connectionJob = scope.launch { runWithBackoff() }
        }
    }

    suspend fun ensureConnected(token: String) {
        mutex.withLock {
            bearerToken = token
            // onInsert is null before connect and after disconnect, so this never starts a loop
            // the caller has not asked for.
            if (onInsert == null) return
            if (activeSession != null && joinAcked) return
            connectionJob?.cancel()
            connectionJob = scope.launch { runWithBackoff() }
        }
    }

    suspend fun updateBearerToken(token: String) {
        bearerToken = token
        // Closing the session ends the receive loop, and the backoff loop then reconnects. runOnce
        // reads bearerToken at its start, so the new token is used for the next join.
        runCatching { activeSession?.close() }
    }

    suspend fun disconnect() {
        mutex.withLock {
            connectionJob?.cancel()
            connectionJob = null
            onInsert = null
            onUpdate = null
            onServerInvalidation = null
            onJoined = null
            bearerToken = null
            joinAcked = false
            lastJoinRef = null
            pendingHeartbeatRef = null
            missedHeartbeatReplies = 0
        }
    }

    /**
     * Retries the connection with exponential backoff: 1s → 2s → 4s … capped at
     * 15s, then repeats at 15s forever. Backoff resets on each successful session
     * so a long-lived connection followed by a blip always starts from 1s.
     */
    private suspend fun runWithBackoff() {
        val delays = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
        var attempt = 0
        while (scope.isActive) {
            runCatching { runOnce() }
                .onSuccess { attempt = 0 } // reset so the next disconnect starts fresh
                .onFailure { SentryLogcatAdapter.w(TAG, "socket loop ended: ${it.message}") }
            // The delay follows every runOnce, including a clean end. After a success the wait is
            // 1s. Repeated failures wait 1, 2, 4, 8, 15, 15… seconds.
            delay(delays[minOf(attempt, delays.lastIndex)])
            attempt++
        }
    }

    /**
     * One connection lifetime. Sends the phx_join, then runs heartbeat + join
     * watchdogs in parallel. Returns when either the incoming frame flow closes
     * or a watchdog force-closes the session (zombie detection / join timeout).
     */
    private suspend fun runOnce() {
        val token = bearerToken ?: return
        val wsUrl = VaultConfig.supabaseURL
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") +
            "/realtime/v1/websocket?apikey=${VaultConfig.supabaseAnonKey}&vsn=1.0.0"

        Log.i(TAG, "connecting…")
        val session = httpClient.webSocketSession { url(wsUrl) }
        activeSession = session

        try {
            // This is reset before the join is sent, so the watchdogs never see an ack left over
            // from a previous session.
            joinAcked = false
            session.send(Frame.Text(joinFrame(token).toString()))

            // Join ACK watchdog — runs in the socket scope.
            val joinWatchdog = scope.launch {
                val delays = longArrayOf(1_000, 2_000, 5_000, 10_000)
                // Resends go out at about 7, 8, 10 and 15s. If nothing is acked by about 25s, the
                // session is closed.
                delay(7_000) // give the initial join 7s before checking
                for (delayMs in delays) {
                    if (!isActive || joinAcked) return@launch
                    val t = bearerToken ?: return@launch
                    runCatching { session.send(Frame.Text(joinFrame(t).toString())) }
                        .onFailure { runCatching { session.close() }; return@launch }
                    delay(delayMs)
                }
                if (isActive && !joinAcked) {
                    SentryLogcatAdapter.w(TAG, "join never acked; reconnecting transport")
                    runCatching { session.close() }
                }
            }

            // Heartbeat + ACK watchdog. Closing the session here ends the receive
            // loop, which triggers a reconnect.
            val heartbeat = scope.launch {
                while (isActive) {
                    delay(30_000)
                    // No heartbeat is sent before the join ack, so pendingHeartbeatRef stays null
                    // and no misses are counted.
                    if (!joinAcked) continue
                    // A miss is counted only while the last heartbeat is unanswered. With 30s
                    // ticks, a first unanswered heartbeat counts one miss at 60s, a new heartbeat
                    // is sent, and a second miss closes the session at 90s.
                    if (pendingHeartbeatRef != null && ++missedHeartbeatReplies >= 2) {
                        SentryLogcatAdapter.w(TAG, "heartbeat ACK timeout; reconnecting")
                        runCatching { session.close() }
                        return@launch
                    }
                    runCatching { session.send(Frame.Text(heartbeatFrame().toString())) }
                        .onFailure { runCatching { session.close() }; return@launch }
                }
            }

            // Both watchdogs are launched in the object scope, not as children of runOnce, so they
            // must be cancelled here or they would outlive this session.
            try {
                for (frame in session.incoming) {
                    if (frame is Frame.Text) handleFrame(frame.readText())
                }
            } finally {
                heartbeat.cancel()
                joinWatchdog.cancel()
            }
        } finally {
            // These are cleared so ensureConnected and the next runOnce see no session and a fresh
            // heartbeat state.
            activeSession = null
            joinAcked = false
            pendingHeartbeatRef = null
            missedHeartbeatReplies = 0
            runCatching { session.close() }
        }
    }

    private suspend fun handleFrame(raw: String) {
        // Frames that are not a JSON object are dropped.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val eventName = root["event"]?.jsonPrimitive?.contentOrNull() ?: return

        if (eventName == "phx_reply") {
            val replyTopic = root["topic"]?.jsonPrimitive?.contentOrNull()
            val replyRef = root["ref"]?.jsonPrimitive?.contentOrNull()
            // Only the most recent heartbeat ref clears the miss count, because each heartbeat
            // overwrites pendingHeartbeatRef.
            if (replyTopic == HEARTBEAT_TOPIC && replyRef != null && replyRef == pendingHeartbeatRef) {
                pendingHeartbeatRef = null
                missedHeartbeatReplies = 0
                return
            }
            // Each resend of the join overwrites lastJoinRef, so only a reply to the latest join
            // is accepted.
            if (replyTopic == TOPIC && replyRef != null && replyRef == lastJoinRef) {
                val status = root["payload"]?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull()
                if (status == "ok") {
                    // joinAcked is reset only when a session ends, so onJoined fires at most once
                    // per connection.
                    if (!joinAcked) {
                        joinAcked = true
                        Log.i(TAG, "join acked")
                        // Run the callback in the socket scope so it outlives the
                        // caller's coroutine.
                        onJoined?.let { callback -> scope.launch { runCatching { callback() } } }
                    }
                } else {
                    SentryLogcatAdapter.w(TAG, "join reply status=$status — watchdog will retry")
                }
            }
            return
        }

        if (eventName != "postgres_changes") return

        val data = root["payload"]?.jsonObject?.get("data")?.jsonObject ?: return
        val record = data["record"]?.jsonObject ?: return
        // An event with no type is handled as an INSERT.
        val changeType = data["type"]?.jsonPrimitive?.contentOrNull()?.uppercase() ?: "INSERT"

        val tableName = data["table"]?.jsonPrimitive?.contentOrNull()
        // A row with resource and created_at but no conversation_id is routed as an invalidation
        // even when the table name is absent.
        val looksLikeInvalidationRow = "resource" in record && "created_at" in record && "conversation_id" !in record
        if (tableName == "vault_client_invalidations" || looksLikeInvalidationRow) {
            val resource = record["resource"]?.jsonPrimitive?.contentOrNull() ?: "all"
            // Fire in socket scope, not under the caller's coroutine context, so
            // cancelling the caller cannot abort the callback.
            onServerInvalidation?.let { callback ->
                scope.launch { runCatching { callback(resource) } }
            }
            return
        }

        // A record that does not decode as a Message is dropped.
        val message = runCatching { json.decodeFromJsonElement(Message.serializer(), record) }.getOrNull() ?: return
        if (changeType == "UPDATE") {
            // With no onUpdate set, updates go to onInsert. These callbacks run inline on the
            // receive loop, so a slow one delays reading later frames, heartbeat replies included.
            // Their exceptions are swallowed so the loop keeps going.
            runCatching { (onUpdate ?: onInsert)?.invoke(message) }
        } else {
            runCatching { onInsert?.invoke(message) }
        }
    }

    private fun joinFrame(token: String): JsonObject {
        // Joins and heartbeats share one increasing counter, so a join ref never equals a
        // heartbeat ref.
        val ref = ++refCounter
        lastJoinRef = ref.toString()
        return buildJsonObject {
            put("topic", TOPIC)
            put("event", "phx_join")
            put("ref", ref.toString())
            putJsonObject("payload") {
                put("access_token", token)
                putJsonObject("config") {
                    // With self false, this client's own broadcasts are not echoed back to it.
                    putJsonObject("broadcast") { put("self", false) }
                    putJsonArray("postgres_changes") {
                        add(buildJsonObject {
                            put("event", "INSERT"); put("schema", "public"); put("table", "messages")
                        })
                        add(buildJsonObject {
                            put("event", "UPDATE"); put("schema", "public"); put("table", "messages")
                        })
                        add(buildJsonObject {
                            put("event", "INSERT"); put("schema", "public"); put("table", "vault_client_invalidations")
                        })
                    }
                }
            }
        }
    }

    private fun heartbeatFrame(): JsonObject {
        val ref = ++refCounter
        pendingHeartbeatRef = ref.toString()
        return buildJsonObject {
            put("topic", HEARTBEAT_TOPIC)
            put("event", "heartbeat")
            put("ref", ref.toString())
            putJsonObject("payload") {}
        }
    }

    // A JSON null yields null, so an invalidation row without a resource reads as "all".
    private fun JsonPrimitive.contentOrNull(): String? = if (this is JsonNull) null else content
}
