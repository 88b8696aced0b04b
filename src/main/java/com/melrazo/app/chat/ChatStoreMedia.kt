package com.melrazo.app.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.melrazo.app.VaultConfig
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.crypto.Keys
import com.melrazo.app.net.SupabaseAPI
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// --- Attachments: sealed with a per-file key, stored as ciphertext, the key inside the envelope ---

/** A signed download address of the stored (encrypted) bytes at [path], or null. */
suspend fun ChatStore.signedAttachmentUrl(path: String): String? = signedAttachmentRequest(path)

/**
 * Where [a] can be shown or played: its decrypted local copy when it carries a key, else its signed
 * address.
 */
suspend fun ChatStore.attachmentUrl(a: Attachment): String? {
    a.e2ee?.let { return downloadAttachment(this, a, it, a.path) }
    return signedAttachmentUrl(a.path)
}

/**
 * The same for an attachment known by its path: its key comes from the loaded message that carries
 * it; one that no loaded message carries gets its signed address.
 */
suspend fun ChatStore.attachmentUrl(path: String): String? {
    val known = messagesByCid.values.flatten().flatMap { it.media.orEmpty() }.firstOrNull { it.path == path }
    return attachmentUrl(known ?: Attachment(path))
}

/** Encrypts [bytes] with a fresh key and stores the ciphertext in the attachments bucket. */
private suspend fun ChatStore.uploadSealed(
    bytes: ByteArray,
    name: String,
    mime: String,
    duration: Double? = null,
): Attachment {
    val sealed = com.melrazo.app.crypto.Attachment.encrypt(bytes)
    val path = "$myHandle/${UUID.randomUUID()}"
    val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/storage/v1/object/attachments/$path") {
        contentType(ContentType.Application.OctetStream)
        setBody(sealed.ciphertext)
        SupabaseAPI.authedHeaders(this)
    }
    SupabaseAPI.ensureOk(r)
    val key = AttachmentEncryption(k = Keys.b64encode(sealed.key), n = Keys.b64encode(sealed.iv))
    return Attachment(path, name, bytes.size.toLong(), mime, key, duration = duration)
}

/**
 * One message carrying [media] and [text]; in a sealed conversation both ride in the envelope.
 * A failure is kept for [ChatStore.getLastSendError], as a text send's is, and gives false.
 */
private suspend fun ChatStore.sendMedia(
    media: suspend () -> List<Attachment>,
    text: String,
    cid: String,
    replyId: String?,
    kind: String?,
    meta: JsonObject?,
): Boolean = try {
    postMessage(text, cid, replyId, meta, media(), kind)
    true
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    lastSendError = E2ESession.deliveryErrorMessage(e)
    false
}

/** Sends the picked files as one message with an optional [caption]. */
suspend fun ChatStore.sendAttachmentsToCid(
    items: List<ChatStore.PendingAttachment>,
    cid: String,
    replyId: String?,
    caption: String?,
    meta: JsonObject?,
): Boolean = sendMedia(
    { items.map { uploadSealed(it.bytes, it.name, it.mime) } },
    caption.orEmpty(),
    cid,
    replyId,
    null,
    meta,
)

/** Sends one recorded note ([kind] "voice" or "circle") of [duration] seconds. */
suspend fun ChatStore.sendAttachmentToCid(
    bytes: ByteArray,
    name: String,
    mime: String,
    cid: String,
    replyId: String?,
    kind: String,
    duration: Double,
): Boolean = sendMedia({ listOf(uploadSealed(bytes, name, mime, duration)) }, "", cid, replyId, kind, null)

// --- Message actions ---

/** Deletes the member's own [ids] in [cid] for everyone: the rows keep only their deletion mark. */
suspend fun ChatStore.deleteManyForEveryone(ids: List<String>, cid: String) {
    val at = Instant.now().toString()
    // The sender filter keeps other members' messages among [ids] untouched, on the server as here.
    SupabaseAPI.update(
        "messages",
        mapOf(
            "id" to "in.(${ids.joinToString(",")})",
            "conversation_id" to "eq.$cid",
            "sender_handle" to "eq.$myHandle",
        ),
        buildJsonObject {
            put("deleted_at", at)
            put("deleted_by", myHandle)
            put("e2ee_payload", JsonNull)
            put("ciphertext", JsonNull)
            put("media", JsonNull)
        },
    )
    messagesByCid[cid]?.let { thread ->
        val marked = thread.map {
            if (it.id in ids && isMine(it)) it.copy(deleted_at = at, deleted_by = myHandle) else it
        }
        messagesByCid = messagesByCid + (cid to marked)
    }
}

/** Sends [msg]'s text and media again, into [cid]. */
suspend fun ChatStore.forwardMessage(msg: Message, cid: String): Boolean =
    sendMedia({ msg.media.orEmpty() }, msg.text ?: msg.ciphertext.orEmpty(), cid, null, msg.media_type, null)

/** Reacts to [msg] with [emoji], or takes the member's reaction back when it is the same. */
suspend fun ChatStore.toggleReaction(msg: Message, emoji: String) {
    val mine = msg.reactions.orEmpty().firstOrNull { it.handle == myHandle }
    val others = msg.reactions.orEmpty().filter { it.handle != myHandle }
    // A member holds one reaction a message, so a new emoji replaces theirs.
    val reactions = if (mine?.emoji == emoji) {
        others
    } else {
        others + MessageReaction(myHandle, emoji, Instant.now().toString())
    }
    SupabaseAPI.update(
        "messages",
        mapOf("id" to "eq.${msg.id}"),
        buildJsonObject {
            put("reactions", cacheJson.encodeToJsonElement(ListSerializer(MessageReaction.serializer()), reactions))
        },
    )
    applyUpdateInPlace(msg.copy(reactions = reactions))
}

// --- Conversation settings ---

/** Pins or hides [cid] here and on the server; a null flag stays as it is. */
suspend fun ChatStore.setConversationPref(cid: String, pinned: Boolean?, hidden: Boolean?) {
    conversations = conversations.map {
        if (it.id != cid) {
            it
        } else {
            it.copy(
                pinned = pinned ?: it.pinned,
                pinnedAt = if (pinned == true) Instant.now().toString() else it.pinnedAt,
                hidden = hidden ?: it.hidden,
            )
        }
    }
    setPrefRemote(cid, pinned, hidden)
}

/** Destroys [cid] on the server and drops it here. */
suspend fun ChatStore.killConversationEverywhere(cid: String) {
    killConversation(cid)
    conversations = conversations.filter { it.id != cid }
    clearLocal(cid)
}

/** Opens the secret chats when [pin] is the member's hidden-chats PIN; a wrong PIN gives false. */
suspend fun ChatStore.unlockSecret(pin: String): Boolean {
    val r = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_verify_hidden_pin") {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject { put("p_pin", pin) })
        SupabaseAPI.authedHeaders(this)
    }
    SupabaseAPI.ensureOk(r)
    secretUnlocked = r.body<Boolean>()
    return secretUnlocked
}

/** Loads the posts of [channel], oldest first, into its thread "channel:<handle>". */
suspend fun ChatStore.loadChannelPosts(channel: Channel) {
    val cid = "channel:${channel.handle}"
    val r = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/channel_posts") {
        parameter("select", "*")
        parameter("conversation_id", "eq.$cid")
        parameter("order", "created_at.asc")
        SupabaseAPI.authedHeaders(this)
    }
    SupabaseAPI.ensureOk(r)
    messagesByCid = messagesByCid + (cid to r.body<List<Message>>())
}

// --- Composer ---

/** Stages [uri] for sending with its name, size and type; past [stageCap] files it is refused. */
internal fun stageUri(
    ctx: Context,
    stageCap: Int,
    staged: MutableState<List<StagedFile>>,
    aiCaps: MutableState<JsonObject?>,
    uri: Uri,
) {
    if (staged.value.size >= stageCap) {
        Toast.makeText(ctx, "You can attach up to $stageCap files", Toast.LENGTH_SHORT).show()
        return
    }
    var name = uri.lastPathSegment ?: "file"
    var size = 0L
    // The provider's own name and size where it gives them; else the URI's last segment and 0.
    val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    ctx.contentResolver.query(uri, columns, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            name = c.getString(0) ?: name
            size = c.getLong(1)
        }
    }
    val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    staged.value = staged.value + StagedFile(UUID.randomUUID().toString(), uri, name, size, mime)
}

// --- Voice-note player state (VoiceMessageListener, VoiceMessageDisposable, VoicePlayToggle) ---

internal fun playerOf(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value
internal fun setPlayer(state: MutableState<ExoPlayer?>, player: ExoPlayer?) { state.value = player }
internal fun setPlaying(state: MutableState<Boolean>, playing: Boolean) { state.value = playing }
internal fun setProgress(state: MutableFloatState, progress: Float) { state.floatValue = progress }
internal fun setPosition(state: MutableState<Double>, position: Double) { state.value = position }

/** The voice bubble's play button: pauses a playing note, else plays it from where it stands. */
internal fun toggleVoicePlayback(
    context: Context,
    playerState: MutableState<ExoPlayer?>,
    playingState: MutableState<Boolean>,
    listener: VoiceMessageListener,
    positionState: MutableState<Double>,
) {
    val exo = playerOf(playerState) ?: return
    if (playingState.value) exo.pause() else exo.play()
    setPlaying(playingState, !playingState.value)
    setPosition(positionState, exo.currentPosition / 1000.0)
}
