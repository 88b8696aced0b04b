/*
 * Keeps a per-member device identity (box and signing key pairs) in an encrypted preference store,
 * publishes its public keys through Supabase RPCs, and seals or opens message and call-key
 * envelopes through Envelope. initialize must run first, because it opens the store that identity
 * loading, persisting and the remembered enabled flag all use. restoreLocalIdentity or
 * ensureDeviceIdentity then bind the volatile identity; ensureDeviceIdentity also publishes it to
 * get a key id and retries in the background on failure. Sending goes through encryptIfEnabled,
 * which resolves recipients, fetches their device keys into a cache keyed by key id, and seals to
 * every device including this one; opening looks up the sender key by id and checks it against the
 * header first.
 */
package com.melrazo.app.crypto

import com.melrazo.app.VaultConfig
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.melrazo.app.chat.Attachment
import com.melrazo.app.chat.Message
import com.melrazo.app.net.MemberFacingException
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.SupabaseError
import com.melrazo.app.net.uiMessage
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Owns the per-device identity, publishes its public key to the backend,
 * caches peer device keys, and provides encrypt/decrypt hooks for chat rows
 * and call keys.
 */
object E2ESession {
    /**
     * Member-facing strings with built-in defaults; refreshConfig replaces a field only when the
     * server supplies it, so an omitted field keeps its default.
     */
    data class Copy(
        val aiChip: String = "Not end-to-end encrypted — VAULT and the AI provider can read messages here.",
        val callDowngrade: String = "This call is not end-to-end encrypted because a participant is using an older VAULT version.",
        val otherDevice: String = "This message was encrypted for another device.",
        val legacyClient: String = "Encrypted message. Update VAULT to view it.",
        val settings: String = "Messages, attachments and calls are end-to-end encrypted. Only you and your recipients can read them. VAULT cannot recover your message history — this is by design. AI conversations are not end-to-end encrypted because the selected AI provider must process their contents.",
        val chatLock: String = "End-to-end encrypted",
        val secureNotReady: String = "Secure messaging is still starting up on this device. Try again in a moment."
    )

    /**
     * Identity bound to one lowercased handle. keyId stays null until publish succeeds, and
     * isReady, encryptIfEnabled and makeCallKeyEnvelope all need it non-null; decodeStored only
     * accepts 32-byte box keys, a 32-byte signing public key and a 64-byte signing secret.
     */
    data class Identity(
        val handle: String,
        val deviceId: String,
        val keyId: String?,
        val keys: Keys.IdentityKeys
    )

    /**
     * Peer device key built from a backend row; both lookup paths lowercase memberHandle and keyId
     * so cache keys and recipient grouping compare consistently.
     */
    data class Pubkey(
        val memberHandle: String,
        val deviceId: String,
        val keyId: String,
        val boxPubkey: ByteArray,
        val signingPubkey: ByteArray
    )

    /**
     * Wire shape of a device key row; the key fields are bytea text, and rows that
     * Keys.decodeBytea cannot decode are dropped.
     */
    @Serializable
    private data class DevicePubkeyRow(
        val member_handle: String,
        val device_id: String,
        val key_id: String,
        val box_pubkey: String,
        val signing_pubkey: String
    )

    /**
     * Last server E2EE flag, or the persisted copy until refreshConfig succeeds; written by
     * refreshConfig and initialize and read from any thread.
     */
    @Volatile
    var enabled: Boolean = false
        private set
    /**
     * Preference key holding the last server flag so secureCallsRequired and startup state survive
     * a restart.
     */
    private const val ENABLED_CACHE_KEY = "e2ee.enabled.last-known"
    /**
     * Becomes true after a successful refreshConfig; initialize checks it to decide whether the
     * in-memory flag or the persisted one wins.
     */
    @Volatile
    private var configLoaded: Boolean = false

    /**
     * Every field is nullable so a missing key leaves the matching Copy default untouched.
     */
    @Serializable
    private data class CopyResponse(
        val ai_chip: String? = null,
        val call_downgrade_chip: String? = null,
        val other_device_placeholder: String? = null,
        val legacy_client_placeholder: String? = null,
        val settings_security: String? = null,
        val chat_lock_label: String? = null,
        val secure_not_ready: String? = null
    )

    /**
     * A missing or null e2ee_enabled is treated as off.
     */
    @Serializable
    private data class ConfigResponse(
        val e2ee_enabled: Boolean? = null,
        val e2ee_copy: CopyResponse? = null
    )

    /** Fail-closed for secure calls: also true when the last known server flag, persisted across restarts, was on. */
    val secureCallsRequired: Boolean
        get() {
            // The live flag wins; otherwise the persisted value decides, so a process that has not
            // reached the server yet still requires secure calls if they were required last time.
            // Before initialize prefs is null and this yields false.
            if (enabled) return true
            return prefs?.getBoolean(ENABLED_CACHE_KEY, false) == true
        }
    @Volatile
    var copy: Copy = Copy()
        private set

    /**
     * Bound identity for the signed-in member, or null when dormant. It is replaced as a whole,
     * never mutated in place.
     */
    @Volatile
    internal var identity: Identity? = null
    /**
     * Set once by initialize. Before that, persist, stableDeviceId and decodeStored throw, while
     * the null-safe reads and writes do nothing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Dormant means nothing is bound; ready additionally needs a key id, which only a successful
     * publish supplies. On a fresh install, after restoreLocalIdentity, isDormant is false and
     * isReady stays false until publish returns.
     */
    val isDormant: Boolean get() = identity == null
    val isReady: Boolean get() = identity?.keyId != null
    fun currentIdentity(): Identity? = identity
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later retries can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single background publish series; scheduleRetry cancels any previous one before
     * starting.
     */
    private var retryJob: Job? = null
    /**
     * Peer keys keyed by lowercased key id, filled by ensureDevicePubkeys and keyById and cleared
     * on sign-out or device removal.
     */
    private val cache = ConcurrentHashMap<String, Pubkey>()
    /**
     * Unknown keys are ignored when decoding; defaults are encoded, so MessagePayload always
     * carries a media field even when it is empty.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Member-facing text for a failed send; rejected non-envelope human messages get a dedicated message. */
    fun deliveryErrorMessage(error: Throwable, fallback: String = "Send failed"): String {
        // Joins the exception message with the raw Supabase body, if there is one, and lowercases
        // the result so the markers below match wherever the backend put them.
        val detail = "${error.message ?: ""} ${(error as? SupabaseError)?.rawBody ?: ""}".lowercase()
        // Either marker means the backend refused a human message that was not a v2 envelope.
        // Retrying the same send cannot help, so the member gets specific instructions instead.
        val protocolMismatch = "23514" in detail || "human messages require an opaque envelope_v2" in detail
        if (protocolMismatch) {
            return "Secure delivery is not ready. Ask the recipient to open the latest VAULT app and try again."
        }
        // Other failures go to uiMessage with a retry hint appended, e.g. "Send failed. Please try
        // again." for the default fallback.
        return uiMessage(error, "$fallback. Please try again.")
    }

    fun initialize(context: Context) {
        // Idempotent: after the first call the store is open and nothing below runs again.
        if (prefs != null) return
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // The file name is fixed, so every member on this installation shares one store;
        // identities are kept apart by the per-member keys from identityKey.
        prefs = EncryptedSharedPreferences.create(
            context.applicationContext, "vault-e2ee-v2", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // If refreshConfig has not succeeded yet, seed enabled from the persisted flag. If it
        // already ran before initialize, write its fresher value back so the persisted copy is not
        // left stale.
        if (!configLoaded) enabled = prefs?.getBoolean(ENABLED_CACHE_KEY, false) == true
        else prefs?.edit()?.putBoolean(ENABLED_CACHE_KEY, enabled)?.apply()
    }

    /** Restore only local, per-member cryptographic material. Never contacts the backend. */
    fun restoreLocalIdentity(handle: String): Identity {
        // Handles are lowercased everywhere so stored keys, the bound identity and backend rows
        // compare equal.
        val normalized = handle.lowercase()
        require(normalized.isNotBlank())
        // Reuses the bound identity when it belongs to this member, keeping any key id it has;
        // otherwise the identity is loaded or created and then bound.
        identity?.takeIf { it.handle == normalized }?.let { return it }
        return loadOrCreate(normalized).also { identity = it }
    }

    suspend fun refreshConfig(): Boolean = runCatching {
        val resp = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_client_config") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(emptyMap()))
            SupabaseAPI.authedHeaders(this)
        }
        // ensureOk throws on an error response, and runCatching turns that into false.
        SupabaseAPI.ensureOk(resp)
        val cfg = resp.body<ConfigResponse>()
        // Anything other than an explicit true, including null, disables E2EE.
        val nextEnabled = cfg.e2ee_enabled == true
        configLoaded = true
        enabled = nextEnabled
        prefs?.edit()?.putBoolean(ENABLED_CACHE_KEY, nextEnabled)?.apply()
        val c = cfg.e2ee_copy
        // Each server string overrides only its own field; a response carrying only
        // chat_lock_label changes chatLock and keeps the other six values.
        if (c != null) copy = copy.copy(
            aiChip = c.ai_chip ?: copy.aiChip,
            callDowngrade = c.call_downgrade_chip ?: copy.callDowngrade,
            otherDevice = c.other_device_placeholder ?: copy.otherDevice,
            legacyClient = c.legacy_client_placeholder ?: copy.legacyClient,
            settings = c.settings_security ?: copy.settings,
            chatLock = c.chat_lock_label ?: copy.chatLock,
            secureNotReady = c.secure_not_ready ?: copy.secureNotReady
        )
        // Any network, status or parse failure returns false and leaves enabled and copy as they
        // were; encryptIfEnabled relies on that false to fail closed.
        true
    }.getOrElse { false }

    /**
     * Binds the local device identity for [handle] and publishes its public key.
     * When publishing fails, the local identity is returned and publishing is
     * retried in the background.
     */
    suspend fun ensureDeviceIdentity(handle: String): Identity {
        val normalized = handle.lowercase()
        require(normalized.isNotBlank())
        // The result is ignored here, so binding goes ahead even when the server cannot be
        // reached.
        refreshConfig()
        // Fast path for an identity that is already bound and published for this member; no
        // publish call is made.
        identity?.takeIf { it.handle == normalized && it.keyId != null }?.let { return it }
        // Local per-member re-binding must never contact a network service.
        val created = restoreLocalIdentity(normalized)
        // On success the published copy, now with its key id, is bound. On failure the unpublished
        // identity stays bound and a retry series starts at its first delay.
        return runCatching {
            publish(created).also { identity = it }
        }.getOrElse {
            scheduleRetry(normalized, 0)
            created
        }
    }

    /**
     * Namespaces fields per member; handle Bob with field box_secret gives
     * identity.bob.box_secret.
     */
    private fun identityKey(handle: String, field: String): String =
        "identity.${handle.lowercase()}.$field"

    private fun decodeStored(handle: String, namespaced: Boolean): Identity? {
        // Reading requires initialize, so a missing store throws instead of reporting that no
        // identity exists.
        val p = prefs ?: throw IllegalArgumentException("E2ESession.initialize(context) required")
        // With namespaced false the flat keys such as box_secret are read; loadExisting migrates
        // entries out of that layout.
        fun value(field: String): String? =
            p.getString(if (namespaced) identityKey(handle, field) else field, null)
        val storedHandle = value("handle")?.lowercase()
        // No entry, or an entry stored for a different member, yields null, so one member never
        // loads another member's keys.
        if (storedHandle != handle) return null
        // A missing field or bad base64 throws inside runCatching and becomes null.
        return runCatching {
            val boxSec = Keys.b64decode(requireNotNull(value("box_secret")))
            val boxPub = Keys.b64decode(requireNotNull(value("box_public")))
            val sigSec = Keys.b64decode(requireNotNull(value("sign_secret")))
            val sigPub = Keys.b64decode(requireNotNull(value("sign_public")))
            val deviceId = requireNotNull(value("device_id"))
            // Size checks reject truncated material: 32-byte box keys, a 64-byte signing secret, a
            // 32-byte signing public key and a device id of 8 to 200 characters. The return leaves
            // decodeStored with null.
            if (deviceId.length !in 8..200 || boxSec.size != 32 || boxPub.size != 32 ||
                sigSec.size != 64 || sigPub.size != 32) return null
            // key_id may be absent, which gives an identity that still needs publishing.
            Identity(handle, deviceId, value("key_id"), Keys.IdentityKeys(
                boxKp = Keys.KeyPair(boxPub, boxSec),
                signKp = Keys.KeyPair(sigPub, sigSec)
            ))
        }.getOrNull()
    }

    private fun loadExisting(handle: String): Identity? {
        // Returns null only when neither layout yields a valid identity for this member;
        // loadOrCreate then generates a new one.
        decodeStored(handle, namespaced = true)?.let { return it }
        // An unreadable namespaced entry is discarded; legacy un-namespaced entries are migrated.
        if (prefs?.contains(identityKey(handle, "handle")) == true) wipeLocalIdentity(handle)
        // A flat entry counts only when its handle matches. It is rewritten under namespaced keys,
        // and the flat keys are removed only after the namespaced copy reads back intact; if that
        // read fails, the flat copy is kept for the next call.
        decodeStored(handle, namespaced = false)?.let { migrated ->
            persist(migrated)
            if (decodeStored(handle, namespaced = true) != null) wipeLegacyIdentity()
            return migrated
        }
        return null
    }

    /**
     * A new identity gets the installation's device id, fresh key pairs and no key id, and it is
     * persisted at once so the same keys come back on the next launch.
     */
    private fun loadOrCreate(handle: String): Identity =
        loadExisting(handle) ?: Identity(handle, stableDeviceId(), null, Keys.generate()).also { persist(it) }

    /** One device id per installation, shared by every member signed in on it. */
    private fun stableDeviceId(): String {
        val p = requireNotNull(prefs)
        // A stored id that is valid is reused; an absent or out-of-range one is replaced by a
        // random UUID, whose 36 characters pass the 8..200 check.
        existingStableDeviceId()?.let { return it }
        val created = UUID.randomUUID().toString()
        p.edit().putString("stable_device_id", created).apply()
        return created
    }

    private fun existingStableDeviceId(): String? =
        prefs?.getString("stable_device_id", null)?.takeIf { it.length in 8..200 }

    /**
     * All seven fields go into one editor and are applied together.
     */
    private fun persist(value: Identity) = with(requireNotNull(prefs)) {
        edit()
            .putString(identityKey(value.handle, "handle"), value.handle)
            .putString(identityKey(value.handle, "device_id"), value.deviceId)
            .putString(identityKey(value.handle, "key_id"), value.keyId)
            .putString(identityKey(value.handle, "box_public"), Keys.b64encode(value.keys.boxKp.publicKey))
            .putString(identityKey(value.handle, "box_secret"), Keys.b64encode(value.keys.boxKp.secretKey))
            .putString(identityKey(value.handle, "sign_public"), Keys.b64encode(value.keys.signKp.publicKey))
            .putString(identityKey(value.handle, "sign_secret"), Keys.b64encode(value.keys.signKp.secretKey))
            .apply()
    }

    internal suspend fun publish(value: Identity): Identity {
        // Only public keys leave the device, both bytea-encoded; the device id is the one shared
        // by all members on this installation.
        val args = mapOf<String, JsonElement>(
            "p_device_id" to JsonPrimitive(value.deviceId),
            "p_platform" to JsonPrimitive("android"),
            "p_box" to JsonPrimitive(Keys.encodeBytea(value.keys.boxKp.publicKey)),
            "p_signing" to JsonPrimitive(Keys.encodeBytea(value.keys.signKp.publicKey))
        )
        val resp = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_publish_device_pubkey") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(args))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(resp)
        // The response body is the published key id, a JSON string.
        val keyId = resp.body<JsonPrimitive>().content.lowercase()
        // The key id is lowercased to match Pubkey rows and cache keys, then persisted so a
        // restart restores a ready identity without publishing again.
        return value.copy(keyId = keyId).also { persist(it) }
    }

    internal fun scheduleRetry(handle: String, attempt: Int) {
        retryJob?.cancel()
        // attempt indexes this list. Attempt 0 makes up to five tries spread over about 164
        // seconds, and an attempt of 5 or more makes none.
        val delaysSeconds = longArrayOf(1, 3, 10, 30, 120)
        retryJob = scope.launch {
            var i = attempt
            while (i < delaysSeconds.size) {
                delay(delaysSeconds[i] * 1000)
                // Stops if the member signed out or a different member was bound meanwhile, so a
                // late retry never publishes or binds the wrong identity.
                val current = identity?.takeIf { it.handle == handle } ?: return@launch
                // Publishes whatever identity is bound at this moment, not one captured when the
                // series was scheduled.
                val published = runCatching { publish(current) }.getOrNull()
                if (published != null) {
                    identity = published
                    return@launch
                }
                i++
            }
        }
    }

    /**
     * Clears in-memory state only; stored keys and the persisted flag stay, so the same member
     * later restores the same identity.
     */
    fun endSignedOutSession() {
        retryJob?.cancel()
        retryJob = null
        identity = null
        cache.clear()
    }

    /**
     * Deactivates this installation's device key for [handle] at the backend, then
     * forgets the local identity. The live E2EE identity is process-volatile and can
     * be dormant, so the device identifier is recovered from the encrypted store too.
     * The local wipe only happens after the backend deactivation succeeds.
     */
    suspend fun removeThisDeviceIdentity(handle: String) {
        val normalized = handle.lowercase()
        retryJob?.cancel()
        retryJob = null
        // Falls back from the bound identity to the stored one and then to the installation-wide
        // id, so deactivation works even while dormant.
        val deviceId = identity?.takeIf { it.handle == normalized }?.deviceId
            ?: loadExisting(normalized)?.deviceId
            ?: existingStableDeviceId()
        // ensureOk throws on a failed call, which stops the method before the local wipe. With no
        // device id at all, the backend call is skipped and only the local cleanup runs.
        deviceId?.let {
            val resp = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_deactivate_device") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_device_id" to JsonPrimitive(it))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(resp)
            resp.body<Boolean>()
        }
        // Unbinds only when the bound identity is this member's; the cache is cleared in either
        // case.
        if (identity?.handle == normalized) identity = null
        cache.clear()
        // Removes only this member's namespaced fields; stable_device_id and other members'
        // entries remain.
        wipeLocalIdentity(normalized)
    }

    private fun wipeLocalIdentity(handle: String) {
        prefs?.edit()
            ?.remove(identityKey(handle, "handle"))
            ?.remove(identityKey(handle, "device_id"))
            ?.remove(identityKey(handle, "key_id"))
            ?.remove(identityKey(handle, "box_public"))
            ?.remove(identityKey(handle, "box_secret"))
            ?.remove(identityKey(handle, "sign_public"))
            ?.remove(identityKey(handle, "sign_secret"))
            ?.apply()
    }

    /**
     * Called only once loadExisting has confirmed a namespaced copy of the flat entry.
     */
    private fun wipeLegacyIdentity() {
        prefs?.edit()
            ?.remove("handle")
            ?.remove("device_id")
            ?.remove("key_id")
            ?.remove("box_public")
            ?.remove("box_secret")
            ?.remove("sign_public")
            ?.remove("sign_secret")
            ?.apply()
    }

    // --- Recipient device pubkey lookup (cached) ----------------------------

    suspend fun ensureDevicePubkeys(handles: List<String>): Map<String, List<Pubkey>> {
        // Lowercases, drops blanks and removes duplicates before asking; [Bob, bob, " "] becomes
        // [bob]. An empty list skips the network entirely.
        val ask = handles.map { it.lowercase() }.filter { it.isNotBlank() }.distinct()
        if (ask.isEmpty()) return emptyMap()
        val args = mapOf<String, JsonElement>(
            "p_handles" to buildJsonArray { ask.forEach { add(JsonPrimitive(it)) } }
        )
        val resp = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_get_device_pubkeys") {
            contentType(ContentType.Application.Json)
            setBody(JsonObject(args))
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(resp)
        val rows = resp.body<List<DevicePubkeyRow>>()
        // Rows with undecodable keys are dropped, so a member left with no usable rows has no
        // entry in the returned map.
        val pubkeys = rows.mapNotNull { row ->
            val box = Keys.decodeBytea(row.box_pubkey) ?: return@mapNotNull null
            val sig = Keys.decodeBytea(row.signing_pubkey) ?: return@mapNotNull null
            Pubkey(row.member_handle.lowercase(), row.device_id, row.key_id.lowercase(), box, sig)
        }
        // Cached by key id for keyById, which openEnvelope uses to verify senders.
        pubkeys.forEach { cache[it.keyId] = it }
        return pubkeys.groupBy { it.memberHandle }
    }

    /**
     * Cache first; on a miss it reads at most one row for that key id. A row whose keys fail to
     * decode returns null without being cached, so it is fetched again next time.
     */
    private suspend fun keyById(keyId: String): Pubkey? {
        val normalized = keyId.lowercase()
        cache[normalized]?.let { return it }
        // PostgREST query syntax: an eq. filter on key_id and a limit of 1.
        val resp = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/device_pubkeys") {
            parameter("select", "member_handle,device_id,key_id,box_pubkey,signing_pubkey")
            parameter("key_id", "eq.${keyId.lowercase()}")
            parameter("limit", 1)
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(resp)
        val r = resp.body<List<DevicePubkeyRow>>().firstOrNull() ?: return null
        val pk = Pubkey(
            memberHandle = r.member_handle.lowercase(),
            deviceId = r.device_id,
            keyId = r.key_id.lowercase(),
            boxPubkey = Keys.decodeBytea(r.box_pubkey) ?: return null,
            signingPubkey = Keys.decodeBytea(r.signing_pubkey) ?: return null
        )
        cache[pk.keyId] = pk
        return pk
    }

    // --- Recipient resolution -----------------------------------------------

    @Serializable
    private data class GroupRow(val member_handle: String)

    /** Recipient handles for a conversation, or null when end-to-end encryption does not apply to it. */
    private suspend fun humanRecipients(cid: String): List<String>? {
        /**
         * A bound identity is needed so the member's own handle can be excluded.
         */
        val selfHandle = identity?.handle ?: throw IllegalStateException("device identity unavailable")
        /**
         * Group members come from vault_group_members with self and duplicates removed; the list
         * may be empty, which encryptIfEnabled rejects.
         */
        if (cid.startsWith("group:")) {
            val resp = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_group_members") {
                contentType(ContentType.Application.Json)
                setBody(JsonObject(mapOf("p_group_id" to JsonPrimitive(cid.removePrefix("group:")))))
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(resp)
            val members = resp.body<List<GroupRow>>().map { it.member_handle.lowercase() }
            return members.filter { it != selfHandle }.distinct()
        }
        /**
         * An id with a colon that is not a group, or without the double-underscore separator, gets
         * null, meaning it is not encrypted.
         */
        if (':' in cid || "__" !in cid) return null
        val members = cid.split("__").map { it.lowercase() }
        /**
         * A direct id must split into exactly two distinct handles of 3 to 20 lowercase letters,
         * digits or underscores, one of them self. For alice, alice__bob yields [bob], while
         * alice__alice or a__bob throws.
         */
        require(members.size == 2 && members[0] != members[1] &&
            members.all { it.matches(Regex("^[a-z0-9_]{3,20}$")) && !it.contains("__") } &&
            selfHandle in members) { "Invalid or ambiguous direct conversation" }
        return listOf(members.first { it != selfHandle })
    }

    /** True for conversations that must never silently fall back to plaintext. */
    fun isHumanConversation(cid: String): Boolean =
        Regex("^group:[0-9a-fA-F-]{36}").containsMatchIn(cid) ||
            (!cid.contains(":") && Regex("^[a-z0-9_]+__[a-z0-9_]+").containsMatchIn(cid))

    /**
     * Throws instead of returning null whenever a human conversation cannot be sealed: no
     * published identity, an empty recipient list, or a recipient with no device key.
     */
    suspend fun encryptIfEnabled(plaintext: String, cid: String): String? {
        // When the cached flag is off, human conversations re-check the server and throw if the
        // check fails. Null, meaning a plaintext send, is returned only when the server confirms
        // the flag is off. Other conversations (AI chats) are never sealed, so they need no device key.
        if (!isHumanConversation(cid)) return null
        if (!enabled) {
            // Human conversations re-check the server flag and fail closed when it cannot be loaded.
            if (!refreshConfig()) throw MemberFacingException(copy.secureNotReady, "e2ee_config_unavailable")
            if (!enabled) return null
        }
        // Sealing needs a published identity, because its key id is what recipients use to look up
        // the sender key.
        val me = identity?.takeIf { it.keyId != null } ?: throw IllegalStateException("This device is still preparing secure messaging")
        val recipientHandles = humanRecipients(cid) ?: return null
        require(recipientHandles.isNotEmpty())

        // The member's own handle is included so their other devices also get a copy.
        val grouped = ensureDevicePubkeys(recipientHandles + listOf(me.handle))
        // Each recipient needs at least one device key; one recipient without any aborts the whole
        // send rather than sealing to a subset.
        val recipients = recipientHandles.map { h ->
            requireNotNull(grouped[h]?.takeIf { it.isNotEmpty() }) {
                "A recipient has not prepared secure messaging"
            }
        }
        val recipientDevices = (recipients + listOf(grouped[me.handle].orEmpty())).flatten()
            .map { pk ->
                Envelope.RecipientDevice(pk.deviceId, pk.keyId, pk.boxPubkey)
            }.toMutableList()
        val selfKeyId = requireNotNull(me.keyId)
        // If the backend list lacks this exact device and key, it is added from local keys so the
        // sender can always open their own message.
        if (recipientDevices.none { it.deviceId == me.deviceId && it.keyId == me.keyId }) {
            recipientDevices.add(Envelope.RecipientDevice(me.deviceId, selfKeyId, me.keys.boxKp.publicKey))
        }

        return Envelope.encrypt(
            plaintext = plaintext,
            senderHandle = me.handle,
            senderDeviceId = me.deviceId,
            senderKeyId = selfKeyId,
            senderSignSecretKey = me.keys.signKp.secretKey,
            recipientDevices = recipientDevices
        )
    }

    /**
     * Encrypt the message text AND its media together, so attachments are
     * end-to-end encrypted by riding inside the ciphertext envelope.
     * Returns null when encryption doesn't apply (E2EE off or not a human
     * conversation).
     */
    suspend fun encryptMessageIfEnabled(text: String, media: List<Attachment> = emptyList(), cid: String): String? =
        encryptIfEnabled(json.encodeToString(MessagePayload("vault_message_v2", text, media)), cid)

    /**
     * Prove the selected conversation can be sealed. A conversation without
     * an advertised recipient device fails here; the preflight value is
     * discarded and never becomes message plaintext.
     */
    suspend fun prepareHumanEncryption(cid: String): Boolean {
        // Runs the full sealing path on a fixed string and discards the result. It throws under
        // the same conditions as a real send, and false means the conversation would go out as
        // plaintext.
        encryptIfEnabled("vault-e2ee-preflight", cid) ?: return false
        return true
    }

    /** Plaintext carried inside a v2 envelope: text plus optional media. */
    @Serializable
    private data class MessagePayload(
        val t: String,
        val text: String,
        val media: List<Attachment> = emptyList()
    )

    /**
     * Decrypt a single fetched Message row into a copy.
     * - rows without a v2 envelope pass through.
     * - v2 envelope rows decrypt using the local device identity + cached
     *   sender key; rows this device cannot read get the other-device placeholder.
     */
    suspend fun decryptRowIfEnvelope(message: Message): Message {
        /**
         * Rows whose envelope_version is not 2, including null, are returned unchanged.
         */
        if ((message.envelope_version ?: 0) != 2) return message
        /**
         * With nothing bound the row cannot be opened, so it gets the placeholder and its media is
         * dropped.
         */
        val mine = identity ?: return message.copy(text = copy.otherDevice, media = emptyList())
        return runCatching {
            // Prefers e2ee_payload over ciphertext; if neither is present the row throws and gets
            // the placeholder.
            val envelopeJson = requireNotNull(message.e2ee_payload ?: message.ciphertext)
            // Any mismatch or error falls through to the other-device placeholder.
            val plaintext = openEnvelope(envelopeJson, message.sender_handle, mine)
            // Payloads carry text + encrypted media; plain payloads are used as text.
            val payload = runCatching { json.decodeFromString<MessagePayload>(plaintext) }.getOrNull()
            // The type tag separates a structured payload from plaintext that merely parses as
            // JSON; plaintext that does not parse at all is used as the text.
            if (payload != null && payload.t == "vault_message_v2") {
                message.copy(text = payload.text, media = payload.media)
            } else {
                message.copy(text = plaintext)
            }
        }.getOrElse { message.copy(text = copy.otherDevice, media = emptyList()) }
    }

    /**
     * Opens [envelope] for this device [me]. The key named in the envelope must belong to [sender]
     * and to the device in the header.
     */
    private suspend fun openEnvelope(envelope: String, sender: String, me: Identity): String {
        // Headers are read before decryption to learn the claimed sender key id and device.
        val headers = Envelope.inspect(envelope)
        // A cache miss makes a network request here.
        val senderPub = keyById(headers.senderKeyId)
        // The looked-up key must belong to the row's sender and to the header's device; a key id
        // belonging to another member or device fails here, before any decryption.
        require(senderPub != null && senderPub.memberHandle == sender.lowercase() &&
            senderPub.deviceId == headers.senderDeviceId)
        // me.keyId is passed even when it is null, for an identity that has not been published.
        return Envelope.decrypt(
            envelopeB64 = envelope,
            recipientDeviceId = me.deviceId,
            recipientKeyId = me.keyId,
            recipientBoxSecretKey = me.keys.boxKp.secretKey,
            recipientBoxPubkey = me.keys.boxKp.publicKey,
            senderSignPubkey = senderPub.signingPubkey,
            expectedSender = sender
        )
    }

    /** Plaintext of a call-key envelope. */
    @Serializable
    private data class CallPayload(val t: String, val k: String)

    /**
     * 32 random bytes, base64-encoded; makeCallKeyEnvelope and unwrapCallKeyEnvelope both require
     * exactly this length.
     */
    fun generateCallKey(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Keys.b64encode(bytes)
    }

    /** Encrypt the call key to the target member's devices and this member's devices. */
    suspend fun makeCallKeyEnvelope(callKey: String, targetHandle: String): String {
        // Rejects anything that does not decode to 32 bytes before any network call.
        require(Keys.b64decode(callKey).size == 32)
        val me = identity?.takeIf { it.keyId != null } ?: throw IllegalStateException("secure call identity unavailable")
        // Self is included so the member's other devices can join too; unlike encryptIfEnabled,
        // this device is not added from local keys if the backend leaves it out.
        val handles = listOf(targetHandle.lowercase(), me.handle)
        val grouped = ensureDevicePubkeys(handles)
        // The target must have at least one device key; the member's own handle may have none.
        require(grouped[targetHandle.lowercase()]?.isNotEmpty() == true)
        val recipients = handles.flatMap { grouped[it] ?: emptyList() }
            .map { Envelope.RecipientDevice(it.deviceId, it.keyId, it.boxPubkey) }
        val plaintext = json.encodeToString(CallPayload("call_key", callKey))
        // Same sealing as messages but with a typed call_key payload; a finished envelope longer
        // than 2600 characters throws instead of being returned.
        return Envelope.encrypt(
            plaintext = plaintext,
            senderHandle = me.handle,
            senderDeviceId = me.deviceId,
            senderKeyId = requireNotNull(me.keyId),
            senderSignSecretKey = me.keys.signKp.secretKey,
            recipientDevices = recipients
        ).also { require(it.length <= 2600) }
    }

    /** Rejects any envelope whose authenticated sender is not the expected peer. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Opens the envelope with the same sender checks as message rows, then requires the call_key
     * tag and a 32-byte key. Unlike decryptRowIfEnvelope, any failure reaches the caller instead
     * of becoming a placeholder.
     */
    suspend fun unwrapCallKeyEnvelope(envelope: String, expectedSender: String): String {
        // An unpublished identity is enough here, since opening needs only the local keys.
        val me = identity ?: throw IllegalStateException("device identity unavailable")
        val plaintext = openEnvelope(envelope, expectedSender, me)
        val payload = json.decodeFromString<CallPayload>(plaintext)
        require(payload.t == "call_key" && Keys.b64decode(payload.k).size == 32)
        return payload.k
    }
}
