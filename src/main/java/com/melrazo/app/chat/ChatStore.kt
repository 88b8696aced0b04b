package com.melrazo.app.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrazo.app.VaultConfig
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.RealtimeClient
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.settings.discoverByPhoneHashesWithMatchedHash
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The signed-in member's chat state (contacts, conversations, groups, messages, calls) and the jobs
 * that keep it in step with the backend: REST refreshes, the realtime socket, the sync poll,
 * heartbeat and presence. Screens read its state during composition, so every list is snapshot
 * state; the jobs run on the store's own scope.
 */
class ChatStore(val appContext: Context) {

    companion object {
        /** "@Alice " → "alice". */
        fun normalizedHandle(s: String): String = s.trim().removePrefix("@").trim().lowercase()
    }

    /** One file picked for sending: its bytes, display name and MIME type. */
    class PendingAttachment(val bytes: ByteArray, val name: String, val mime: String)

    /** One row of the member's activity log. */
    @Serializable
    data class ActivityItem(
        val kind: String,
        val item_id: String,
        val title: String,
        val subtitle: String? = null,
        val amount: Int? = null,
        val occurred_at: String,
        val icon_key: String? = null,
    )

    @Serializable
    private data class ConversationRow(
        val conversation_id: String,
        val last_message: Message,
        val pinned: Boolean = false,
        val pinned_at: String? = null,
        val hidden: Boolean = false,
        val unread: Long = 0,
    )

    @Serializable
    private data class PresenceRow(val handle: String, val status: String)

    @Serializable
    private data class RoleRow(val role: String? = null)

    // --- State the screens read -------------------------------------------------------------

    var myHandle by mutableStateOf("")
    /** The member's role from their members row ("admin" opens the admin console); null until read. */
    var myRole by mutableStateOf<String?>(null)
    var contacts by mutableStateOf<List<Contact>>(emptyList())
    /**
     * Presence ("online"/"offline") per lowercased handle; Contact.status keeps the contact's own
     * status ("approved").
     */
    var presence by mutableStateOf<Map<String, String>>(emptyMap())
    var conversations by mutableStateOf<List<ConversationSummary>>(emptyList())
    var groups by mutableStateOf<List<GroupSummary>>(emptyList())
    var groupMembers by mutableStateOf<Map<String, List<GroupMember>>>(emptyMap())
    var connectionRequests by mutableStateOf<List<ConnectionRequest>>(emptyList())
    var incomingRequests by mutableStateOf<List<ConnectionRequest>>(emptyList())
    var calls by mutableStateOf<List<CallHistoryEntry>>(emptyList())
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var aiSessions by mutableStateOf<List<AISession>>(emptyList())
    var secretUnlocked by mutableStateOf(false)
    var activeCid by mutableStateOf<String?>(null)
    /** Loaded messages per conversation id, oldest first. */
    var messagesByCid by mutableStateOf<Map<String, List<Message>>>(emptyMap())
    /** Unread counts per conversation id. */
    var unreadByCid by mutableStateOf<Map<String, Long>>(emptyMap())
    /** Phone-book names per handle, from the member's own address book. */
    var phonebookNames by mutableStateOf<Map<String, String>>(emptyMap())

    /** Contacts offered when adding people to a call, by name. */
    val contactPickerContacts: List<Contact>
        get() = contacts.sortedBy { (displayName(it.handle) ?: it.handle).lowercase() }

    /** Where decrypted attachments are kept for showing and playing. */
    val encryptedMediaCacheDir: File? = File(appContext.cacheDir, "e2ee-media")
    /** The JSON of the on-disk caches and of the attachment and reaction lists the store writes. */
    val cacheJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    val phonebookMapSerializer: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var lastSendError: String? = null
    private var heartbeatJob: Job? = null
    private var presenceJob: Job? = null
    private val syncClient = ChatSyncClient(
        appContext,
        scope,
        reconcile = { runChatSync() },
        applyEvents = { handleChatSyncEvents(it) },
        applyUnread = { states ->
            unreadByCid = unreadByCid + states.associate { it.conversation_id to it.unread }
        },
    )

    // --- Lifecycle --------------------------------------------------------------------------

    /** Binds the store to [handle]: the E2E identity, cached lists, realtime, the sync poll. */
    fun configure(handle: String) {
        val normalized = normalizedHandle(handle)
        myHandle = normalized
        runCatching { E2ESession.restoreLocalIdentity(normalized) }
        loadCaches()
        SupabaseAPI.currentBearerToken()?.let { token ->
            scope.launch {
                RealtimeClient.connect(
                    token,
                    onInsert = { handleRealtimeInsert(it) },
                    onUpdate = { handleRealtimeUpdate(it) },
                    onServerInvalidation = { handleServerInvalidation(it) },
                    onJoined = { handleRealtimeJoined() },
                )
            }
        }
        syncClient.start(normalized)
        startLoops()
    }

    /** Signs the store out: stops every job and drops all state. */
    fun reset() {
        stopLoops()
        syncClient.stop()
        scope.launch { RealtimeClient.disconnect() }
        myHandle = ""
        myRole = null
        contacts = emptyList()
        conversations = emptyList()
        groups = emptyList()
        groupMembers = emptyMap()
        connectionRequests = emptyList()
        incomingRequests = emptyList()
        calls = emptyList()
        channels = emptyList()
        aiSessions = emptyList()
        secretUnlocked = false
        activeCid = null
        messagesByCid = emptyMap()
        unreadByCid = emptyMap()
        phonebookNames = emptyMap()
        lastSendError = null
    }

    /** Drops the locally loaded messages of [cid]. */
    fun clearLocal(cid: String) {
        messagesByCid = messagesByCid - cid
    }

    /**
     * The app came back: heartbeat and presence start again, the sync poll runs at once, and the
     * socket and lists are brought up to date.
     */
    fun onAppForeground() {
        startLoops()
        syncClient.setForeground(true)
        scope.launch { rebootstrapOnForeground() }
    }

    /** The app went to the background: heartbeat and presence stop, and the sync poll slows down. */
    fun onAppBackground() {
        stopLoops()
        syncClient.setForeground(false)
    }

    private fun startLoops() {
        if (heartbeatJob?.isActive != true) heartbeatJob = scope.launch { heartbeat() }
        if (presenceJob?.isActive != true) presenceJob = scope.launch { presenceLoop(this@ChatStore) }
    }

    private fun stopLoops() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        presenceJob?.cancel()
        presenceJob = null
    }

    /** Phone-book name first, then the contact's own name. */
    fun displayName(handle: String): String? {
        val h = normalizedHandle(handle)
        return phonebookNames[h] ?: contacts.firstOrNull { it.handle.equals(h, ignoreCase = true) }?.displayName
    }

    /** Why the last send failed, in words for the member; null after a clear. */
    fun getLastSendError(): String? = lastSendError

    fun clearLastSendError() {
        lastSendError = null
    }

    // --- Refresh jobs ----------------------------------------------------------------------

    /** Every refresh, one after another; one failing job does not stop the others. */
    suspend fun refreshAll() {
        runCatching { RefreshAllContactsJob(this)() }
        runCatching { RefreshAllConvJob(this)() }
        runCatching { RefreshAllGroupsJob(this)() }
        runCatching { RefreshAllCallsJob(this)() }
        runCatching { RefreshAllPresenceJob(this)() }
        runCatching { RefreshAllChannelsJob(this)() }
        runCatching { RefreshAllPrefetchJob(this)() }
        // runCatching also catches cancellation: a caller whose screen has gone stops here.
        currentCoroutineContext().ensureActive()
    }

    /** Reads [myRole] from the members row of the signed-in auth user [userId]. */
    suspend fun refreshMyRole(userId: String) {
        val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/members") {
            parameter("select", "role")
            parameter("auth_user_id", "eq.$userId")
            parameter("limit", 1)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        myRole = r.body<List<RoleRow>>().firstOrNull()?.role
    }

    suspend fun refreshContacts() {
        contacts = rpc("vault_list_contacts").body()
    }

    suspend fun refreshPresence() {
        presence = rpc("vault_contact_presence")
            .body<List<PresenceRow>>()
            .associate { it.handle.lowercase() to it.status }
    }

    /** Every connection request of the member; [incomingRequests] keeps the pending ones sent to them. */
    suspend fun refreshConnectionRequests() {
        val rows = rpc("vault_list_connection_requests").body<List<ConnectionRequest>>()
        connectionRequests = rows
        incomingRequests = rows.filter { it.isIncoming && it.status == "pending" }
    }

    /** Connection requests and contacts; failures leave the old state. */
    suspend fun refreshConnectionState() {
        runCatching { refreshConnectionRequests() }
        runCatching { refreshContacts() }
    }

    /** The newest 100 calls of the member's history. */
    suspend fun refreshCalls() {
        val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/call_history") {
            parameter("select", "*")
            parameter("order", "started_at.desc")
            parameter("limit", 100)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        calls = r.body()
    }

    suspend fun refreshChannels() {
        val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/channels") {
            parameter("select", "*")
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        channels = r.body()
    }

    /** Names from the address book for handles whose numbers match, cached on disk. */
    suspend fun refreshPhonebookNames(ctx: Context) {
        val entries = runCatching { readPhonebookWithCandidates(ctx) }.getOrDefault(emptyList())
        if (entries.isEmpty()) return
        val byHash = entries.associateBy { it.sha256Hex }
        val names = discoverByPhoneHashesWithMatchedHash(byHash.keys.toList())
            .mapNotNull { row ->
                row.matched_hash?.let { byHash[it] }?.let { row.handle.lowercase() to it.displayName }
            }
            .toMap()
        phonebookNames = names
        PersistPhonebookCacheBlock(this, names, cacheFile("phonebook"))()
    }

    /** The member's conversations with their newest message, decrypted for the preview. */
    suspend fun refreshConversations(): Boolean = runCatching {
        val rows = rpc("vault_list_conversations").body<List<ConversationRow>>()
        val list = rows.map { row ->
            summaryOf(row.conversation_id, E2ESession.decryptRowIfEnvelope(row.last_message))
                .copy(pinned = row.pinned, pinnedAt = row.pinned_at, hidden = row.hidden)
        }
        conversations = list
        unreadByCid = unreadByCid + rows.associate { it.conversation_id to it.unread }
        PersistConversationsCacheBlock(this, list, cacheFile("conversations"))()
        true
    }.getOrElse {
        if (it is CancellationException) throw it
        false
    }

    suspend fun refreshGroups(): Boolean = runCatching {
        groups = rpc("vault_my_groups").body()
        true
    }.getOrElse {
        if (it is CancellationException) throw it
        false
    }

    suspend fun refreshGroupMembers(groupId: String) {
        val members = rpc("vault_group_members", buildJsonObject { put("p_group_id", groupId) })
            .body<List<GroupMember>>()
        groupMembers = groupMembers + (groupId to members)
    }

    /** Loads the newest messages of the most recent conversations. */
    suspend fun prefetchRecentMessages(): Boolean = runCatching {
        conversations.take(10).forEach { loadByCid(it.id) }
        true
    }.getOrElse {
        if (it is CancellationException) throw it
        false
    }

    /** Loads the newest 200 messages of [cid], decrypts them and acknowledges their delivery. */
    suspend fun loadByCid(cid: String) {
        val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/messages") {
            parameter("select", "*")
            parameter("conversation_id", "eq.$cid")
            parameter("order", "created_at.desc")
            parameter("limit", 200)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        val rows = r.body<List<Message>>().map { E2ESession.decryptRowIfEnvelope(it) }
        messagesByCid = messagesByCid + (cid to rows.sortedWith(MessageCreatedAtComparator()))
        ackDeliveredChunks(rows.filter { !isMine(it) && it.delivered_at == null }.map { it.id })
    }

    /** Clears the unread count of [cid] here at once, then stores the read mark on the server. */
    suspend fun markRead(cid: String) {
        unreadByCid = unreadByCid + (cid to 0L)
        com.melrazo.app.chat.markRead(cid)
    }

    // --- Sending ---------------------------------------------------------------------------

    /** Sends [text] into the 1:1 conversation with [peer]; see [sendToCid]. */
    suspend fun send(text: String, peer: String, replyId: String? = null): Boolean =
        sendToCid(text, ConversationID.oneToOne(myHandle, normalizedHandle(peer)), replyId)

    /**
     * Sends [text] into [cid]: sealed in an E2E envelope where the conversation takes one, as
     * plain text otherwise. A failure is kept for [getLastSendError] and gives false.
     */
    suspend fun sendToCid(
        text: String,
        cid: String,
        replyId: String? = null,
        meta: JsonObject? = null,
    ): Boolean =
        try {
            postMessage(text, cid, replyId, meta)
            true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            lastSendError = E2ESession.deliveryErrorMessage(e)
            false
        }

    /**
     * Posts one message row into [cid], with [media] (of [mediaType]) beside [text] when given, and
     * applies it. Failures throw.
     */
    internal suspend fun postMessage(
        text: String,
        cid: String,
        replyId: String?,
        meta: JsonObject?,
        media: List<Attachment>? = null,
        mediaType: String? = null,
    ) {
        val envelope = E2ESession.encryptMessageIfEnabled(text, media.orEmpty(), cid)
        val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/messages") {
            contentType(ContentType.Application.Json)
            header("Prefer", "return=representation")
            setBody(buildJsonObject {
                put("conversation_id", cid)
                put("sender_handle", myHandle)
                // A sealed message carries its media inside the envelope; only a plain one lists it in the row.
                if (envelope != null) {
                    put("e2ee_payload", envelope)
                    put("envelope_version", 2)
                } else {
                    put("ciphertext", text)
                    media?.let {
                        put("media", cacheJson.encodeToJsonElement(ListSerializer(Attachment.serializer()), it))
                    }
                }
                mediaType?.let { put("media_type", it) }
                replyId?.let { put("reply_to_message_id", it) }
                meta?.let { put("meta", it) }
            })
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        val row = r.body<List<Message>>().first()
        // The stored row holds the envelope; the thread shows the plain text and media sent.
        applyIncoming(row.copy(text = text, media = media ?: row.media))
    }

    // --- Realtime and sync appliers --------------------------------------------------------

    /** A realtime row may leave out its envelope; such a row is read in full before it is used. */
    suspend fun hydrateRealtimeEnvelopeRow(m: Message): Message? {
        if ((m.envelope_version ?: 0) != 2 || m.e2ee_payload != null || m.ciphertext != null) return m
        return runCatching {
            val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/messages") {
                parameter("select", "*")
                parameter("id", "eq.${m.id}")
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(r)
            r.body<List<Message>>().firstOrNull()
        }.getOrNull()
    }

    /** Adds a new (decrypted) message to its thread and its conversation, acknowledging delivery. */
    suspend fun applyIncoming(m: Message) {
        val cid = m.conversation_id
        val thread = messagesByCid[cid].orEmpty()
        val known = thread.any { it.id == m.id }
        val updated = (thread.filter { it.id != m.id } + m).sortedWith(MessageCreatedAtComparator())
        messagesByCid = messagesByCid + (cid to updated)
        val old = conversations.firstOrNull { it.id == cid }
        // An older message arriving late leaves the conversation's preview and place alone.
        if (old == null || MessageCreatedAtComparator().compare(old.lastMessage, m) <= 0) {
            val summary = summaryOf(cid, m).copy(
                pinned = old?.pinned ?: false,
                pinnedAt = old?.pinnedAt,
                hidden = old?.hidden ?: false,
            )
            conversations = listOf(summary) + conversations.filter { it.id != cid }
        }
        // Own messages and ones seen before count as neither unread nor newly delivered.
        if (isMine(m) || known) return
        if (activeCid == cid) {
            markRead(cid)
        } else {
            unreadByCid = unreadByCid + (cid to (unreadByCid[cid] ?: 0L) + 1)
        }
        if (m.delivered_at == null) markMessageDelivered(m)
    }

    /** Replaces a message already shown (an edit, a reaction, a delivery or deletion mark). */
    suspend fun applyUpdateInPlace(m: Message) {
        val cid = m.conversation_id
        messagesByCid[cid]?.let { thread ->
            messagesByCid = messagesByCid + (cid to thread.map { if (it.id == m.id) m else it })
        }
        conversations = conversations.map { if (it.lastMessage.id == m.id) it.copy(lastMessage = m) else it }
    }

    /** Applies one page of the sync poll; false asks the poll to fetch the page again. */
    suspend fun applyChatSyncEvents(events: List<ChatSyncClient.SyncEvent>): Boolean = runCatching {
        for (event in events) {
            when (event.kind) {
                "message_upsert" -> event.message?.let { raw ->
                    val m = E2ESession.decryptRowIfEnvelope(raw)
                    // A message already in its thread was edited or marked; a new one counts as incoming.
                    if (messagesByCid[m.conversation_id].orEmpty().any { it.id == m.id }) {
                        applyUpdateInPlace(m)
                    } else {
                        applyIncoming(m)
                    }
                }
                "message_remove" -> {
                    val cid = event.conversation_id ?: continue
                    messagesByCid[cid]?.let { t ->
                        messagesByCid = messagesByCid + (cid to t.filter { it.id != event.message_id })
                    }
                }
                "conversation_refresh" -> event.conversation_id?.let { loadByCid(it) }
            }
        }
        true
    }.getOrElse {
        if (it is CancellationException) throw it
        false
    }

    /** After a (re)join, catch up on what the socket may have missed while it was away. */
    suspend fun onRealtimeJoined() {
        runCatching { runChatSync() }
    }

    /** The server marked [resource] stale: "all", or one conversation id. */
    suspend fun reconcileServerInvalidation(resource: String) {
        runCatching {
            if (resource == "all") runChatSync()
            else {
                loadByCid(resource)
                refreshConversations()
            }
        }
    }

    // --- Groups ----------------------------------------------------------------------------

    /** Creates a group with [members]; returns its id once the group list holds it. */
    suspend fun createGroup(name: String, members: List<String>): String {
        val id = rpc("vault_create_group", buildJsonObject {
            put("p_name", name)
            put("p_members", JsonArray(members.map { JsonPrimitive(normalizedHandle(it)) }))
        }).body<JsonElement>().jsonPrimitive.content
        refreshGroups()
        return id
    }

    suspend fun renameGroup(group: GroupSummary, name: String) {
        rpc(
            "vault_rename_group",
            buildJsonObject {
                put("p_group_id", group.id)
                put("p_name", name)
            },
        )
        refreshGroups()
    }

    /** Adds [handle] to the group, then reads its members and the group list again. */
    suspend fun addGroupMember(groupId: String, handle: String) {
        rpc(
            "vault_add_group_member",
            buildJsonObject {
                put("p_group_id", groupId)
                put("p_handle", normalizedHandle(handle))
            },
        )
        refreshGroupMembers(groupId)
        refreshGroups()
    }

    /** Removes [handle] from the group, then reads its members and the group list again. */
    suspend fun removeGroupMember(groupId: String, handle: String) {
        rpc(
            "vault_remove_group_member",
            buildJsonObject {
                put("p_group_id", groupId)
                put("p_handle", normalizedHandle(handle))
            },
        )
        refreshGroupMembers(groupId)
        refreshGroups()
    }

    /** Leaves [group]; for its admin the backend deletes the group. */
    suspend fun leaveGroup(group: GroupSummary) {
        rpc("vault_leave_group", buildJsonObject { put("p_group_id", group.id) })
        val cid = ConversationID.group(group.id)
        groups = groups.filter { it.id != group.id }
        conversations = conversations.filter { it.id != cid }
        clearLocal(cid)
    }

    // --- Helpers ---------------------------------------------------------------------------

    internal fun isMine(m: Message): Boolean = m.sender_handle.equals(myHandle, ignoreCase = true)

    /**
     * The list entry of [cid] with [last] as its newest message. A 1:1 id joins both handles with
     * "__"; the one that is not the member's is the other side.
     */
    private fun summaryOf(cid: String, last: Message): ConversationSummary {
        val group = if (cid.startsWith("group:")) groups.firstOrNull { ConversationID.group(it.id) == cid } else null
        val other = if (group != null) {
            cid.removePrefix("group:")
        } else {
            cid.split("__").firstOrNull { !it.equals(myHandle, ignoreCase = true) } ?: cid
        }
        return ConversationSummary(
            id = cid,
            other = other,
            lastMessage = last,
            lastFromOther = !isMine(last),
            groupName = group?.name,
            groupMemberCount = group?.member_count,
            groupAvatarPath = group?.avatar_path,
        )
    }

    private fun cacheFile(name: String) = File(appContext.filesDir, "chat_${name}_$myHandle.json")

    /** Shows the last cached conversations and phone-book names until the first refresh; a missing cache is skipped. */
    private fun loadCaches() {
        runCatching {
            conversations = cacheJson.decodeFromString(
                ListSerializer(ConversationSummary.serializer()), cacheFile("conversations").readText(),
            )
        }
        runCatching {
            phonebookNames = cacheJson.decodeFromString(phonebookMapSerializer, cacheFile("phonebook").readText())
        }
    }

    /** A signed-in call of the RPC [name] with [args]; a failing status throws. */
    private suspend fun rpc(name: String, args: JsonObject = JsonObject(emptyMap())): HttpResponse {
        val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$name") {
            contentType(ContentType.Application.Json)
            setBody(args)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(r)
        return r
    }
}
