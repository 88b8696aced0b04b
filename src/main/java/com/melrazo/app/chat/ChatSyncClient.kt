package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import android.content.Context
import android.os.Build
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.SupabaseError
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ChatSyncClient(
    context: Context,
    private val scope: CoroutineScope,
    private val reconcile: suspend () -> Boolean,
    private val applyEvents: suspend (List<SyncEvent>) -> Boolean,
    private val applyUnread: (List<UnreadState>) -> Unit,
) {
    internal enum class Mode { OFF, SHADOW, ACTIVE }

    @Serializable
    data class SyncEvent(
        val kind: String = "",
        val message: Message? = null,
        val message_id: String? = null,
        val conversation_id: String? = null,
    )

    @Serializable
    data class UnreadState(
        val conversation_id: String = "",
        val unread: Long = 0,
        val hidden: Boolean = false,
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("vault_chat_sync_v1", Context.MODE_PRIVATE)
    private val pollLock = Mutex()
    private var timer: Job? = null
    private var member = ""
    private var cursor: String? = null
    private var revision: Long? = null
    private var storedMode: Mode? = null
    internal var mode = Mode.OFF
    private var foreground = true
    private var session = 0
    private var lastConfigAtMs = 0L
    private var foregroundMs = 12_000L
    private var backgroundMs = 45_000L
    private var pageLimit = 200

    fun start(handle: String) {
        stop()
        // Trimming and lowercasing make " Alice" and "alice" share one set of stored keys. An
        // empty handle leaves the client stopped.
        val normalized = handle.trim().lowercase()
        member = normalized
        if (normalized.isEmpty()) return
        load()
        val token = session
        scope.launch { poll(true, token) }
    }

    fun wake(forceConfig: Boolean = false) {
        timer?.cancel()
        timer = null
        val token = session
        scope.launch { poll(forceConfig, token) }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // Returning to the foreground forces a config refresh and an immediate poll. Going to the
        // background only lengthens the next interval.
        if (value) wake(forceConfig = true)
    }

    fun stop() {
        session++
        timer?.cancel()
        timer = null
        member = ""
        mode = Mode.OFF
        storedMode = null
        cursor = null
        revision = null
    }

    /**
     * The lock keeps polls one at a time. A poll whose token predates the latest start() or stop()
     * returns without doing anything, so stale timers and launches die out.
     */
    internal suspend fun poll(forceConfig: Boolean, sessionToken: Int) {
        pollLock.withLock {
            if (sessionToken != session || member.isEmpty()) return
            val handle = member
            refreshConfig(forceConfig)
            // Config is fetched over the network and the session may have changed meanwhile, so
            // the token and handle are checked again before any state is touched.
            if (sessionToken != session || member != handle) return
            if (mode == Mode.OFF) {
                schedule(false, sessionToken)
                return
            }
            val startedAt = System.currentTimeMillis()
            val scheduleImmediately = runCatching {
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_chat_sync_v1") {
                    contentType(ContentType.Application.Json)
                    setBody(JsonObject(mapOf(
                        "p_cursor" to (cursor?.let { JsonPrimitive(it) } ?: JsonNull),
                        "p_ack_revision" to (revision?.let { JsonPrimitive(it) } ?: JsonNull),
                        "p_limit" to JsonPrimitive(pageLimit),
                    )))
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                val page = response.body<Page>()
                // The session ended during the request. The poll returns without scheduling,
                // because the new session runs its own polls.
                if (sessionToken != session || member != handle) return
                // Pages outside the protocol's limits are rejected without touching local state.
                if (
                    page.protocol_version != 1 ||
                    !validUUID(page.cursor) ||
                    page.revision < 0 ||
                    page.events.size > 250 ||
                    page.unread.size > 1_000 ||
                    page.events.any { event -> !validEvent(event) } ||
                    page.unread.any { it.conversation_id.isEmpty() || it.conversation_id.length > 160 || it.unread < 0 }
                ) {
                    recordOutcome("chat_poll", false, startedAt)
                    return@runCatching false
                }
                recordOutcome("chat_poll", true, startedAt)
                if (page.bootstrap_required) {
                    if (mode == Mode.ACTIVE) {
                        val bootstrapAt = System.currentTimeMillis()
                        try {
                            if (!reconcile()) error("chat bootstrap did not complete")
                            recordOutcome("chat_bootstrap", true, bootstrapAt)
                        } catch (throwable: Throwable) {
                            recordOutcome("chat_bootstrap", false, bootstrapAt)
                            throw throwable
                        }
                    }
                } else {
                    if (mode == Mode.ACTIVE) {
                        val appliedAt = System.currentTimeMillis()
                        try {
                            if (!applyEvents(page.events)) error("chat page application did not complete")
                            if (page.unread_refresh_required) {
                                if (!reconcile()) error("chat unread reconciliation did not complete")
                            }
                            applyUnread(page.unread)
                            recordOutcome("chat_apply_page", true, appliedAt)
                        } catch (throwable: Throwable) {
                            recordOutcome("chat_apply_page", false, appliedAt)
                            throw throwable
                        }
                    }
                }
                // The cursor and revision advance only after the page was applied in ACTIVE mode.
                // If applying throws, the same page is fetched again on the next poll. In SHADOW
                // mode the page is only validated and timed, and the cursor still advances.
                if (sessionToken != session || member != handle) return
                cursor = page.cursor
                revision = page.revision
                storedMode = mode
                persist()
                // When the server reports more pages, the next poll is scheduled with no delay.
                page.has_more
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                recordOutcome("chat_poll", false, startedAt)
                val message = (throwable as? SupabaseError)?.rawBody ?: throwable.message ?: ""
                // A rejected cursor is dropped and the next poll starts right away, unless the
                // session ended during the request and the cursor now is another member's.
                val repair = message.contains("cursor is invalid or expired", ignoreCase = true) &&
                    sessionToken == session && member == handle
                if (repair) clearCursor()
                repair
            }
            schedule(scheduleImmediately, sessionToken)
        }
    }

    private suspend fun refreshConfig(force: Boolean) {
        val sessionToken = session
        val now = System.currentTimeMillis()
        // Config is refreshed at most once every 60 s unless forced. The timestamp is set before
        // the request, so a failing config endpoint is also retried only once a minute.
        if (!force && now - lastConfigAtMs < 60_000) return
        lastConfigAtMs = now
        val config = runCatching {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_client_config") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(emptyMap()))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            response.body<ConfigEnvelope>().chat_sync
        }.getOrNull()
        // If either config call fails, syncing turns OFF. OFF still polls every 60 s, so config is
        // checked again later.
        if (config == null) {
            mode = Mode.OFF
            return
        }
        val release = runCatching {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_release_assignment") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_feature_key" to JsonPrimitive("chat_sync"))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            response.body<ReleaseAssignment>()
        }.getOrNull()
        if (release == null) {
            mode = Mode.OFF
            return
        }
        // Values from an active release assignment override the base config.
        val effective = if (release.active) release.config else null
        foregroundMs = (effective?.poll_foreground_ms ?: config.poll_foreground_ms ?: 12_000)
            .coerceIn(2_000, 120_000).toLong()
        backgroundMs = (effective?.poll_background_ms ?: config.poll_background_ms ?: 45_000)
            .coerceIn(10_000, 300_000).toLong()
        pageLimit = (effective?.page_limit ?: config.page_limit ?: 200).coerceIn(1, 250)
        val selectedMode = effective?.mode ?: config.mode
        val protocol = effective?.protocol_version ?: config.protocol_version
        val platforms = effective?.active_platforms ?: config.active_platforms ?: emptyList()
        // When no minimum is given, any build qualifies.
        val minimum = effective?.min_builds?.android ?: config.min_builds?.android ?: 0
        // ACTIVE needs every condition at once. "active" with a build below the minimum, a missing
        // mode or an unknown mode all fall to SHADOW.
        val nextMode = when {
            selectedMode == "active" && protocol == 1 && "android" in platforms && buildNumber() >= minimum ->
                Mode.ACTIVE
            selectedMode == "off" -> Mode.OFF
            else -> Mode.SHADOW
        }
        // A mode change means the stored cursor was advanced under different rules. The cursor is
        // cleared so the server starts the member again from no cursor. A session that ended during
        // the requests leaves the next member's cursor alone.
        if (storedMode != null && storedMode != nextMode && sessionToken == session) clearCursor()
        mode = nextMode
    }

    private fun schedule(immediate: Boolean, sessionToken: Int) {
        timer?.cancel()
        if (sessionToken != session || member.isEmpty()) return
        val interval = when {
            immediate -> 0L
            mode == Mode.OFF -> 60_000L
            foreground -> foregroundMs
            else -> backgroundMs
        }
        timer = scope.launch { runScheduledPoll(interval, sessionToken) }
    }

    private fun load() {
        val storedCursor = prefs.getString("$member.cursor", null)
        val storedRevision = prefs.getLong("$member.revision", -1)
        val persistedMode = prefs.getString("$member.mode", null)
        // A stored state is restored only when the cursor is a valid UUID and the revision is at
        // least 0. Otherwise syncing starts with no cursor.
        if (storedCursor == null || !validUUID(storedCursor) || storedRevision < 0) return
        cursor = storedCursor
        revision = storedRevision
        storedMode = persistedMode?.let { value -> runCatching { Mode.valueOf(value) }.getOrNull() }
    }

    private fun persist() {
        val activeCursor = cursor ?: return
        val activeRevision = revision ?: return
        // Keys are prefixed with the member handle so each account keeps its own cursor.
        prefs.edit()
            .putString("$member.cursor", activeCursor)
            .putLong("$member.revision", activeRevision)
            .putString("$member.mode", mode.name)
            .apply()
    }

    private fun clearCursor() {
        cursor = null
        revision = null
        storedMode = null
        prefs.edit()
            .remove("$member.cursor")
            .remove("$member.revision")
            .remove("$member.mode")
            .apply()
    }

    private fun recordOutcome(metric: String, success: Boolean, startedAt: Long) {
        // The duration is clamped to 0..300000 ms, so a backwards clock change reports 0.
        // Reporting runs in the background and its errors are dropped.
        val duration = (System.currentTimeMillis() - startedAt).coerceIn(0, 300_000).toInt()
        scope.launch { recordOutcomeRequest(metric, success, duration) }
    }

    internal fun buildNumber(): Int {
        return runCatching {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            // longVersionCode is cut to Int. If the lookup fails, the result is 0, so any positive
            // minimum keeps the client in SHADOW.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode
        }.getOrDefault(0)
    }

    private fun validUUID(value: String): Boolean =
        runCatching {
            // The round trip rejects forms UUID.fromString accepts but are not canonical, such as
            // "1-1-1-1-1".
            UUID.fromString(value).toString().equals(value, ignoreCase = true)
        }.getOrDefault(false)

    private fun validEvent(event: SyncEvent): Boolean =
        when (event.kind) {
            "message_upsert" -> event.message?.let {
                validUUID(it.id) && it.conversation_id.isNotEmpty() && it.conversation_id.length <= 160
            } ?: false
            "conversation_refresh" -> !event.conversation_id.isNullOrEmpty() &&
                event.conversation_id.length <= 160
            "message_remove" -> event.message_id?.let { validUUID(it) } == true &&
                !event.conversation_id.isNullOrEmpty() &&
                event.conversation_id.length <= 160
            else -> false
        }

    @Serializable private data class ConfigEnvelope(val chat_sync: Config? = null)
    @Serializable private data class ReleaseAssignment(
        val active: Boolean = false,
        val config: Config? = null,
    )
    @Serializable private data class MinBuilds(val android: Int? = null)
    @Serializable private data class Config(
        val protocol_version: Int? = null,
        val mode: String? = null,
        val poll_foreground_ms: Int? = null,
        val poll_background_ms: Int? = null,
        val page_limit: Int? = null,
        val active_platforms: List<String>? = null,
        val min_builds: MinBuilds? = null,
    )
    @Serializable private data class Page(
        val protocol_version: Int = 0,
        val cursor: String = "",
        val revision: Long = -1,
        val bootstrap_required: Boolean = false,
        val events: List<SyncEvent> = emptyList(),
        val unread: List<UnreadState> = emptyList(),
        val unread_refresh_required: Boolean = false,
        val has_more: Boolean = false,
    )
}
