/*
 * Keeps the app's signed-in state and drives the ways into and out of it: invite-code sign-in, OTP
 * login, sign-up, sign-out and restoring a stored session at start. Tokens and a cached handle,
 * user id and role live in encrypted preferences. A sign-in that succeeds persists the token pair,
 * sets it as the bearer token on SupabaseAPI, reads the member row keyed by the JWT's sub claim,
 * publishes SignedIn into the state flow and starts the background refresh loop. bootstrap chooses
 * between the cached, refreshed and signed-out states, and it retries in the background when the
 * network fails and nothing is cached. Sign-out and rejected credentials both end the E2ESession,
 * clear the bearer token and remove the same five preference keys.
 */
package com.melrazo.app.auth

import com.melrazo.app.VaultConfig
import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.RealtimeClient
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.net.SupabaseError
import com.melrazo.app.push.PushTokenRegistry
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the signed-in session: invite-code and OTP sign-in, sign-up and sign-out.
 *
 * Access and refresh tokens persist in `EncryptedSharedPreferences`.
 * `bootstrap()` revalidates a persisted session by fetching the member
 * profile, falling back to the refresh grant. A background coroutine
 * refreshes the JWT shortly before it expires and hands the new token to
 * the Realtime client.
 */
class AuthSession(private val ctx: Context) {

    private val tag = "AuthSession"

    /**
     * Starts as Loading until bootstrap or a sign-in settles it. Only this class writes it, and
     * observers get the read-only view below.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Set to a user-facing message by the sign-in, OTP and sign-up calls. Each of them clears it
     * first, so a message from an earlier attempt does not carry over.
     */
    var lastError: String? = null
        private set

    // JWT silent-refresh background job
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Marked volatile because these jobs are replaced both from callers' coroutines and from
     * inside refreshScope, since bootstrap can run inside the retry job.
     */
    @Volatile private var refreshJob: Job? = null
    /**
     * Kept so scheduleBootstrapRetry can refuse to start a second retry loop while one is still
     * active.
     */
    @Volatile private var bootstrapRetryJob: Job? = null

    companion object {
        /**
         * Strip zero-width chars (ZWSP/ZWNJ/ZWJ/BOM), NBSP and whitespace,
         * then uppercase.
         */
        fun cleanCode(raw: String): String {
            // Trimming and then filtering out whitespace removes inner spaces too, while
            // punctuation survives. Example: " ab-c d" followed by a zero-width space becomes
            // "ab-cd".
            val stripped = raw.trim().filter {
                it.code !in setOf(0x200B, 0x200C, 0x200D, 0xFEFF, 0xA0) && !it.isWhitespace()
            }
            // The uppercased result is the exact password signIn sends, so the case the user typed
            // does not matter.
            return stripped.uppercase()
        }

        /** Build the synthetic email the invite code signs in against. */
        fun syntheticEmail(inviteCode: String): String {
            // Lowercases the code and keeps only letters and digits, so the code's punctuation
            // drops out. Example: "AB-CD" contributes "abcd" to the email.
            val clean = inviteCode.lowercase().filter { it.isLetterOrDigit() }
            return "vault$clean@vault.local"
        }
    }

    // AES-256-GCM at rest via the AndroidKeyStore master key.
    private val prefs by lazy {
        // Built lazily on first access, so construction itself does no keystore work.
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Holds every key this class stores. Keys are encrypted deterministically with SIV so
        // lookups by name still work, and values are encrypted with GCM.
        EncryptedSharedPreferences.create(
            ctx,
            "vault.secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // ── bootstrap ────────────────────────────────────────────────────────────

    init {
        // Eagerly initialize the sealed-data session as soon as AuthSession is
        // constructed.
        E2ESession.initialize(ctx.applicationContext)
    }

    /**
     * Restores a usable session:
     *  - valid access token → fetch profile, mark SignedIn.
     *  - access token rejected or no profile + valid refresh token → call
     *    the refresh grant to mint a fresh token pair, persist it, mark SignedIn.
     *  - transient failures → keep the cached session (or retry in the background).
     *  - rejected credentials → wipe stored tokens, mark SignedOut.
     */
    suspend fun bootstrap() {
        // Both tokens must be present to attempt a restore. A pair with one half stored is treated
        // the same as no session.
        val access = prefs.getString("access_token", null)
        val refresh = prefs.getString("refresh_token", null)
        if (access.isNullOrBlank() || refresh.isNullOrBlank()) {
            // With no session there is nothing to retry, so any pending retry loop is cancelled.
            stopBootstrapRetry()
            // No persisted session — end the sealed-data session too.
            E2ESession.endSignedOutSession()
            _state.value = AuthState.SignedOut
            return
        }
        // The cached handle and role, if present, are shown at once so the UI does not sit in
        // Loading during the network checks below. They are also the fallback when those checks
        // fail transiently.
        val cached = cachedSignedInState()
        if (cached != null) _state.value = cached

        // fetchProfileRow and currentUserId both read the bearer token, so it must be set before
        // the profile lookup.
        SupabaseAPI.setBearerToken(access)
        try {
            // A null profile (no sub in the token, or no matching members row) is not treated as
            // an error. Control falls through to the refresh grant.
            val profile = fetchProfileRow()
            if (profile != null) {
                // The id comes from the token's sub claim. Here it is the same sub the profile
                // lookup just used.
                val userId = currentUserId().orEmpty()
                publishSignedIn(profile, userId)
                startRefreshLoop()
                return
            }
        } catch (e: SupabaseError) {
            // Only 401 and 403 mean the access token itself was refused. Any other status, for
            // example 500 or 503, is treated as the server being unavailable, and the stored
            // session is kept.
            if (e.status !in setOf(401, 403)) {
                Log.w(tag, "bootstrap fetchProfile unavailable: ${e.status}; preserving session")
                preserveSessionAfterTransientBootstrap(cached)
                return
            }
            // Access token rejected — try refresh-grant.
        } catch (e: Throwable) {
            // Failures that are not HTTP errors, such as timeouts or DNS errors, also keep the
            // session rather than signing out.
            Log.w(tag, "bootstrap fetchProfile unavailable: ${e.message}; preserving session")
            preserveSessionAfterTransientBootstrap(cached)
            return
        }

        // Try the refresh grant.
        try {
            // Reached when the access token was refused or no profile was found with it. The
            // rotated pair is persisted first, so later runs use it even if the profile lookup
            // that follows fails.
            val resp = SupabaseAPI.refreshSession(refresh)
            persistTokens(resp.access_token, resp.refresh_token)
            SupabaseAPI.setBearerToken(resp.access_token)
            val profile = fetchProfileRow()
            if (profile != null) {
                // Prefers the user id carried in the refresh response and falls back to the new
                // token's sub.
                val userId = resp.user?.id ?: currentUserId().orEmpty()
                publishSignedIn(profile, userId)
                startRefreshLoop()
                return
            }
        } catch (e: SupabaseError) {
            // At this step 400 and 401 count as rejected credentials. Every other status keeps the
            // session, as in the profile step.
            if (e.status !in setOf(400, 401)) {
                Log.w(tag, "bootstrap refresh unavailable: ${e.status}; preserving session")
                preserveSessionAfterTransientBootstrap(cached)
                return
            }
            Log.w(tag, "bootstrap credentials rejected: ${e.status}")
        } catch (e: Throwable) {
            Log.w(tag, "bootstrap refresh unavailable: ${e.message}; preserving session")
            preserveSessionAfterTransientBootstrap(cached)
            return
        }
        // Reached in two cases: the credentials were rejected, or even the refreshed token found
        // no profile row. Both end in a full local sign-out.
        stopBootstrapRetry()
        // Refresh failed — drop stored tokens and fall through to sign-in,
        // ending the sealed-data session alongside the JWT.
        E2ESession.endSignedOutSession()
        // Removes the same five keys as signOut, so a later bootstrap finds nothing and lands
        // straight in SignedOut.
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("session_handle")
            .remove("session_user_id")
            .remove("session_role")
            .apply()
        // Clearing the bearer token keeps later requests from carrying the rejected JWT.
        SupabaseAPI.setBearerToken(null)
        _state.value = AuthState.SignedOut
    }

    // ── OTP auth flows ───────────────────────────────────────────────────────

    data class OTPSendResult(
        val channel: String,
        val provider: String,
        val hint: String,
        val handle: String?,
    )

    /**
     * Every field defaults to null so a partial or error-shaped body still decodes. ok must be
     * explicitly true to count as success. Both the login-OTP call and signUp decode into this
     * type.
     */
    @Serializable
    private data class SendOtpResp(
        val ok: Boolean? = null,
        val channel: String? = null,
        val provider: String? = null,
        val hint: String? = null,
        val handle: String? = null,
        val error: String? = null,
        val message: String? = null,
    )

    /**
     * Request an OTP for an existing member by phone (leading `+`) or @handle.
     */
    suspend fun requestLoginOTP(
        identifier: String,
        forceChannel: String? = null,
    ): OTPSendResult {
        /**
         * Cleared up front so the caller only sees an error from this attempt.
         */
        lastError = null
        val trimmed = identifier.trim()
        if (trimmed.isEmpty()) {
            // The message is set for the UI, and the exception stops the call because there is no
            // result to return.
            lastError = "Enter your @handle or phone number."
            throw IllegalArgumentException("empty_identifier")
        }
        val body = buildJsonObject {
            // A leading + selects the phone field, and anything else is sent as a handle with one
            // leading @ removed. Example: "@ana" and "ana" both send handle "ana".
            if (trimmed.startsWith("+")) put("phone", trimmed)
            else put("handle", trimmed.removePrefix("@"))
            // force_channel is added only when the caller names one. With null or empty, the field
            // is left out.
            if (!forceChannel.isNullOrEmpty()) put("force_channel", forceChannel)
        }
        try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/send-login-otp") {
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
            }
            // A SupabaseError from the request or from this check is caught below, which replaces
            // lastError with the server's text.
            SupabaseAPI.ensureOk(response)
            val resp = response.body<SendOtpResp>()
            // A response that passed the check can still report failure through ok being false or
            // absent. message wins over the mapped error code. The RuntimeException is not caught
            // here, so it reaches the caller with lastError already set.
            if (resp.ok != true) {
                lastError = resp.message ?: mapAuthError(resp.error)
                throw RuntimeException(lastError ?: "send_otp_failed")
            }
            // Missing fields get defaults: channel falls back to "sms", and provider and hint fall
            // back to empty. handle may stay null.
            return OTPSendResult(
                channel = resp.channel ?: "sms",
                provider = resp.provider.orEmpty(),
                hint = resp.hint.orEmpty(),
                handle = resp.handle,
            )
        } catch (e: SupabaseError) {
            // The JSON body is in rawBody; when it does not parse, a status-based message is used.
            lastError = extractErrorMessage(e.rawBody) ?: "Couldn't send code (HTTP ${e.status})."
            // Rethrown so the caller sees the failure, while lastError carries the text to show.
            throw e
        }
    }

    /**
     * token_hash is the value exchanged for a session. ok must be true and the hash must be
     * non-blank before it is used.
     */
    @Serializable
    private data class VerifyOtpResp(
        val ok: Boolean? = null,
        val channel: String? = null,
        val handle: String? = null,
        val auth_email: String? = null,
        val token_hash: String? = null,
        val phone: String? = null,
        val error: String? = null,
        val message: String? = null,
    )

    /**
     * Verify the OTP for an existing member and exchange the returned token
     * hash for a session.
     */
    suspend fun verifyLoginOTP(identifier: String, otp: String): Boolean {
        lastError = null
        val trimmed = identifier.trim()
        val digits = otp.trim()
        /**
         * Only emptiness is checked locally. The 6-digit length named in the message is not
         * enforced here.
         */
        if (digits.isEmpty()) {
            lastError = "Enter the 6-digit code."
            return false
        }
        val body = buildJsonObject {
            put("otp", digits)
            // Same phone-or-handle rule as requestLoginOTP, so the identifier should be passed in
            // the same form that was used to request the code.
            if (trimmed.startsWith("+")) put("phone", trimmed)
            else put("handle", trimmed.removePrefix("@"))
        }
        /**
         * Unlike the request and sign-up calls, every failure here ends in false with lastError
         * set, and nothing is thrown to the caller.
         */
        return try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/verify-login-otp") {
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            val resp = response.body<VerifyOtpResp>()
            val tokenHash = resp.token_hash
            // Both checks are needed: ok true without a hash leaves nothing to exchange.
            if (resp.ok != true || tokenHash.isNullOrBlank()) {
                lastError = resp.message ?: mapAuthError(resp.error)
                return false
            }
            // exchangeMagiclinkToken turns the hash into a token pair. From here the steps match
            // signIn: persist, set the bearer token, load the profile, publish, start the refresh
            // loop and register the push token.
            val tr = SupabaseAPI.exchangeMagiclinkToken(tokenHash)
            persistTokens(tr.access_token, tr.refresh_token)
            SupabaseAPI.setBearerToken(tr.access_token)
            val profile = fetchProfileRow()
            // The tokens are already stored at this point, so this false return leaves the pair
            // persisted for the next bootstrap to examine.
            if (profile == null) {
                lastError = "Profile not found."
                return false
            }
            publishSignedIn(profile, tr.user?.id.orEmpty())
            startRefreshLoop()
            // Runs after SignedIn is published. It awaits its own network work but swallows its
            // errors, so it can delay the login but not fail it.
            registerFcmTokenIfPossible(profile.handle)
            true
        } catch (e: SupabaseError) {
            // SupabaseError must be caught before Throwable so HTTP failures get the server's
            // message or the status text.
            lastError = extractErrorMessage(e.rawBody) ?: "Verification failed (HTTP ${e.status})."
            false
        } catch (t: Throwable) {
            lastError = t.message ?: "Network error. Try again."
            false
        }
    }

    /**
     * Register a new member and send the sign-up OTP. The referral must be
     * the @handle of an existing member.
     */
    suspend fun signUp(
        handle: String,
        firstName: String,
        lastName: String,
        email: String,
        countryCode: String?,
        phone: String?,
        referral: String,
    ): OTPSendResult {
        lastError = null
        // Normalised to a bare lowercase handle. Example: " @Ana_01 " becomes "ana_01", which
        // passes the 3–20 character [a-z0-9_] check, while "@ab" fails as too short.
        val refHandle = referral.trim().removePrefix("@").lowercase()
        if (!Regex("^[a-z0-9_]{3,20}$").matches(refHandle)) {
            // Blank input and a malformed handle get different messages. Both throw
            // IllegalArgumentException carrying that message before any request is sent.
            lastError = if (refHandle.isBlank()) {
                "Referee handle is required."
            } else {
                "Enter the @handle of an active VAULT member."
            }
            throw IllegalArgumentException(lastError)
        }
        val body = buildJsonObject {
            // The new handle is only lowercased and stripped of a leading @. Unlike the referral,
            // it is not trimmed or pattern-checked here.
            put("handle", handle.removePrefix("@").lowercase())
            put("first_name", firstName)
            put("last_name", lastName)
            put("email", email.trim().lowercase())
            // countryCode and phone go out as JSON null when absent, because put with a null
            // String writes a null value.
            put("country_code", countryCode)
            put("phone", phone)
            // The referral is sent with an @ prefix, although the @ was removed for the check
            // above.
            put("referral", "@$refHandle")
        }
        try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/signup-and-send-otp") {
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            // Decoded as SendOtpResp, so the same ok, message and error rules as requestLoginOTP
            // apply.
            val resp = response.body<SendOtpResp>()
            if (resp.ok != true) {
                lastError = resp.message ?: mapAuthError(resp.error)
                throw RuntimeException(lastError ?: "signup_failed")
            }

            // handle falls back to the caller's own argument (not the lowercased copy that was
            // sent), so the result always carries a handle.
            return OTPSendResult(
                channel = resp.channel ?: "sms",
                provider = resp.provider.orEmpty(),
                hint = resp.hint.orEmpty(),
                handle = resp.handle ?: handle,
            )
        } catch (e: SupabaseError) {
            lastError = extractErrorMessage(e.rawBody) ?: "Sign-up failed (HTTP ${e.status})."
            throw e
        }
    }

    /**
     * Unknown codes, and null, get the generic sign-in message.
     */
    private fun mapAuthError(code: String?): String = when (code) {
        "no_account" -> "No VAULT account found with that phone or handle."
        "referral_required" -> "Referee handle is required."
        "invite_unavailable" -> "This invite is invalid, expired, or already used."
        "referee_unavailable" -> "Enter the @handle of an active VAULT member."
        "referee_mismatch" -> "This invite belongs to a different VAULT referee."
        "referee_validation_unavailable" -> "Couldn't verify the referee. Try again."
        "invalid_otp_format" -> "Enter the 6-digit code."
        "handle_taken" -> "That @handle is already taken."
        "email_taken" -> "A VAULT account already exists for this email."
        "phone_taken" -> "A VAULT account already exists for this phone."
        "invalid_handle" -> "Handle must be 3–20 lowercase letters / digits / underscore."
        "invalid_email" -> "That doesn't look like a valid email."
        "invalid_phone" -> "That doesn't look like a valid phone number."
        "no_delivery_channel" -> "Could not deliver the code. Try again in a moment."
        "otp_invalid" -> "Code didn't match. Try again or request a new one."
        else -> "Sign-in failed. Try again."
    }

    /**
     * Looks for message first, then detail, then error passed through mapAuthError. Example:
     * {"error":"otp_invalid"} gives "Code didn't match…". Non-object JSON or unparseable text
     * yields null, so callers fall back to their HTTP-status text.
     */
    private fun extractErrorMessage(json: String): String? {
        return runCatching {
            // runCatching is inline, so this return null exits extractErrorMessage itself, not
            // just the lambda.
            val obj = Json.Default.parseToJsonElement(json) as? JsonObject ?: return null
            val message = obj["message"] as? JsonPrimitive
            if (message != null) message.content
            else (obj["detail"] as? JsonPrimitive)?.content
                ?: (obj["error"] as? JsonPrimitive)?.let { mapAuthError(it.content) }
        }.getOrNull()
    }

    // ── signIn ───────────────────────────────────────────────────────────────

    /**
     * Sign in with an invite code: the cleaned code is the password for a
     * synthetic email derived from it.
     */
    suspend fun signIn(inviteCode: String): Boolean {
        lastError = null
        // Example: " ab-cd 12 " cleans to "AB-CD12", which becomes the password. syntheticEmail
        // lowercases it and drops the hyphen, so the email is built from "abcd12".
        val clean = cleanCode(inviteCode)
        if (clean.isEmpty()) {
            lastError = "Enter your invite code."
            return false
        }
        // The email is built from the cleaned code, so spaces and zero-width characters in the
        // input do not change which account is tried.
        val email = syntheticEmail(clean)

        try {
            // The cleaned code itself is the password.
            val tr = SupabaseAPI.signIn(email, clean)
            persistTokens(tr.access_token, tr.refresh_token)
            SupabaseAPI.setBearerToken(tr.access_token)
            val profile = fetchProfileRow()
            if (profile == null) {
                lastError = "Profile not found for this code."
                return false
            }
            publishSignedIn(profile, tr.user?.id.orEmpty())
            startRefreshLoop()

            // Best-effort FCM token registration — failure here must not fail
            // sign-in.
            registerFcmTokenIfPossible(profile.handle)
            return true
        } catch (e: SupabaseError) {
            // A 400 is shown as an unrecognised code. Other statuses show their number.
            lastError = when (e.status) {
                400 -> "That code isn't recognised. Double-check the letters/digits."
                else -> "Sign-in failed (HTTP ${e.status}). Try again in a moment."
            }
            return false
        } catch (t: Throwable) {
            // Failures that are not HTTP errors, including ones that have nothing to do with the
            // network, are reported as a network error.
            lastError = "Network error. Check your connection and try again."
            return false
        }
    }

    suspend fun signOut() {
        // Stopping both loops first keeps them from starting another refresh or bootstrap while
        // the session is being torn down.
        stopRefreshLoop()
        stopBootstrapRetry()

        // Deregister the cached-or-fetchable FCM token while the session JWT
        // is still set. Bounded by withTimeout so a slow network never hangs
        // sign-out.
        try {
            // The 5 s bound covers both getting the push token and the RPC. On timeout,
            // withTimeout throws, the catch below absorbs it, and sign-out continues.
            withTimeout(5_000) {
                // The cached token is preferred. A fresh one is fetched only when nothing was
                // cached.
                val fcmToken = PushTokenRegistry.cachedToken(ctx)
                    ?: PushTokenRegistry.fetchCurrentToken()
                if (!fcmToken.isNullOrBlank()) {
                    val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/unregister_fcm_device") {
                        contentType(ContentType.Application.Json)
                        setBody(JsonObject(mapOf("p_token" to JsonPrimitive(fcmToken))))
                        SupabaseAPI.authedHeaders(this)
                    }
                    SupabaseAPI.ensureOk(response)
                    Log.i(tag, "unregister_fcm_device ok (logout dereg)")
                }
            }
        } catch (e: Throwable) {
            // Best-effort — never fail logout because of a token-dereg hiccup.
            Log.w(tag, "unregister_fcm_device failed (non-fatal): ${e.message}")
        }

        // End the sealed-data session before signing out.
        E2ESession.endSignedOutSession()
        // The remote sign-out runs while the bearer token is still set. The token is cleared only
        // afterwards.
        SupabaseAPI.signOut()
        SupabaseAPI.setBearerToken(null)
        // Same five keys as the rejected-credentials path in bootstrap.
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("session_handle")
            .remove("session_user_id")
            .remove("session_role")
            .apply()
        // Cleared only after the deregistration above, which needed the cached token.
        PushTokenRegistry.clear(ctx)
        _state.value = AuthState.SignedOut
    }

    /** After a handle rename the member goes on signed in as [handle], here and on the next start. */
    fun renamed(handle: String) {
        // Acts only when signed in. In Loading or SignedOut the rename is ignored and nothing is
        // written.
        val signedIn = _state.value as? AuthState.SignedIn ?: return
        // Persisting the handle lets the next bootstrap's cached state show the new name before
        // the profile is fetched again.
        prefs.edit().putString("session_handle", handle).apply()
        _state.value = signedIn.copy(handle = handle)
    }

    // ── internals ───────────────────────────────────────────────────────────

    private fun persistTokens(access: String?, refresh: String?) {
        // apply writes asynchronously. Callers set the same pair on SupabaseAPI right after, so
        // in-memory requests do not wait on the disk write.
        prefs.edit()
            .putString("access_token", access)
            .putString("refresh_token", refresh)
            .apply()
    }

    /**
     * Caches handle, user id and role so bootstrap can show SignedIn before the network answers. A
     * null role is stored as "member".
     */
    private fun publishSignedIn(profile: ProfileRow, userId: String) {
        val signedIn = AuthState.SignedIn(
            handle = profile.handle,
            userId = userId,
            role = profile.role ?: "member",
        )
        prefs.edit()
            .putString("session_handle", signedIn.handle)
            .putString("session_user_id", signedIn.userId)
            .putString("session_role", signedIn.role)
            .apply()
        _state.value = signedIn
    }

    /**
     * Returns null when no handle is stored. A stored blank role also becomes "member", so a
     * partial cache still yields a usable state.
     */
    private fun cachedSignedInState(): AuthState.SignedIn? {
        val handle = prefs.getString("session_handle", null)
        if (handle.isNullOrBlank()) return null
        return AuthState.SignedIn(
            handle = handle,
            userId = prefs.getString("session_user_id", "").orEmpty(),
            role = prefs.getString("session_role", "member").orEmpty().ifBlank { "member" },
        )
    }

    /**
     * With a cache, the member stays signed in and the refresh loop keeps the token fresh. Without
     * one, the state stays Loading and bootstrap is retried in the background.
     */
    private fun preserveSessionAfterTransientBootstrap(cached: AuthState.SignedIn?) {
        if (cached != null) {
            _state.value = cached
            startRefreshLoop()
        } else {
            _state.value = AuthState.Loading
            scheduleBootstrapRetry()
        }
    }

    /**
     * A second call while a retry is active does nothing. Backoff waits 5 s, then 10, 20 and 40,
     * then 60 s between attempts, since 80 is capped to 60.
     */
    private fun scheduleBootstrapRetry() {
        if (bootstrapRetryJob?.isActive == true) return
        bootstrapRetryJob = refreshScope.launch {
            var delayMs = 5_000L
            while (isActive) {
                delay(delayMs)
                val access = prefs.getString("access_token", null)
                val refresh = prefs.getString("refresh_token", null)
                // Stops once the tokens are gone, for example after a sign-out.
                if (access.isNullOrBlank() || refresh.isNullOrBlank()) break
                bootstrap()
                // A failing bootstrap with no cache sets Loading again, so only success or
                // rejection ends the loop.
                if (_state.value !is AuthState.Loading) break
                delayMs = (delayMs * 2).coerceAtMost(60_000L)
            }
        }
    }

    private fun stopBootstrapRetry() {
        bootstrapRetryJob?.cancel()
        bootstrapRetryJob = null
    }

    /**
     * Matches the select list id,handle,role. role may be null, and publishSignedIn replaces it
     * with "member".
     */
    @Serializable
    private data class ProfileRow(
        val id: String,
        val handle: String,
        val role: String? = null,
    )

    /**
     * Needs the bearer token to be set first: the user id comes from its sub claim, and with no id
     * the method returns null without sending a request. It takes at most one members row, and an
     * empty list gives null.
     */
    private suspend fun fetchProfileRow(): ProfileRow? {
        val uid = currentUserId() ?: return null
        val query = mapOf("auth_user_id" to "eq.$uid")
        val response = SupabaseAPI.http.get("${VaultConfig.supabaseURL}/rest/v1/members") {
            parameter("select", "id,handle,role")
            // Adds each filter as its own query parameter, here auth_user_id=eq. followed by the
            // id.
            for ((key, value) in query) parameter(key, value)
            parameter("limit", "1")
            SupabaseAPI.authedHeaders(this)
        }
        SupabaseAPI.ensureOk(response)
        val rows = response.body<List<ProfileRow>>()
        return rows.firstOrNull()
    }

    private fun currentUserId(): String? {
        // Read `sub` from the bearer JWT payload without a JWT library.
        val token = SupabaseAPI.currentBearerToken() ?: return null
        return try {
            // A JWT has dot-separated parts, and the second one is the base64url payload, which is
            // the only part decoded.
            val parts = token.split(".")
            if (parts.size < 2) return null
            val payload = String(
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            )
            // Takes the first "sub" string found in the payload text. Any decoding failure ends in
            // null through the catch.
            val match = Regex("\"sub\"\\s*:\\s*\"([^\"]+)\"").find(payload)
            match?.groupValues?.get(1)
        } catch (_: Throwable) { null }
    }

    /**
     * Same payload decoding as currentUserId, but reads the numeric exp claim in Unix seconds. A
     * missing or non-numeric exp gives null.
     */
    private fun accessTokenExpiryUnix(): Long? {
        val token = SupabaseAPI.currentBearerToken() ?: return null
        return try {
            val parts = token.split(".")
            if (parts.size < 2) return null
            val payload = String(
                android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            )
            Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.get(1)?.toLong()
        } catch (_: Throwable) { null }
    }

    /**
     * Cancels any previous loop so only one refresh job runs. Each pass sleeps until about five
     * minutes before expiry, then refreshes the pair and hands it to both SupabaseAPI and
     * RealtimeClient.
     */
    private fun startRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = refreshScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis() / 1000L
                val expiry = accessTokenExpiryUnix()
                val delayMs = if (expiry != null && expiry > now) {
                    // Refresh 5 min before expiry; clamp to [30s, 30min]
                    val delaySec = (expiry - now - 300L).coerceIn(30L, 1_800L)
                    delaySec * 1000L
                } else {
                    // Expiry unknown or already past: try again after 60 s.
                    60_000L
                }
                delay(delayMs)
                if (!isActive) break

                // Re-read on each pass because every successful refresh rotates it.
                val refresh = prefs.getString("refresh_token", null)
                if (refresh.isNullOrBlank()) {
                    // No refresh token yet: wait and check again.
                    delay(60_000L)
                    continue
                }
                try {
                    val resp = SupabaseAPI.refreshSession(refresh)
                    persistTokens(resp.access_token, resp.refresh_token)
                    SupabaseAPI.setBearerToken(resp.access_token)
                    // Only this loop passes a new token to RealtimeClient. The sign-in paths do
                    // not.
                    RealtimeClient.updateBearerToken(resp.access_token)
                    Log.i(tag, "JWT refreshed; exp=${accessTokenExpiryUnix()}")
                } catch (e: SupabaseError) {
                    Log.w(tag, "JWT refresh failed: $e")
                    // Only 400 and 401 end the session. Other statuses keep the tokens and retry
                    // after 60 s.
                    if (e.status == 400 || e.status == 401) {
                        // Refresh token itself is invalid — genuine sign-out needed. It runs as its
                        // own job, since signOut cancels this loop before it wipes the session.
                        refreshScope.launch { signOut() }
                        // Ends this loop so it attempts no further refreshes while signOut runs.
                        return@launch
                    }
                    // Other errors: back off and retry without clearing tokens.
                    delay(60_000L)
                } catch (t: Throwable) {
                    Log.w(tag, "JWT refresh threw: ${t.message}")
                    // Back off and retry rather than clearing tokens.
                    delay(60_000L)
                }
            }
        }
    }

    private fun stopRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * Prefers the cached token and otherwise fetches one. A null token skips both caching and
     * upload.
     */
    private suspend fun registerFcmTokenIfPossible(handle: String) {
        // Cache the FCM token and upload it for this member; failures are
        // logged and ignored.
        try {
            val token = PushTokenRegistry.cachedToken(ctx) ?: PushTokenRegistry.fetchCurrentToken()
            if (token != null) {
                PushTokenRegistry.cache(ctx, token)
                PushTokenRegistry.uploadIfPossible(ctx, token, handle)
            }
        } catch (t: Throwable) {
            Log.w(tag, "FCM registration skipped: ${t.message}")
        }
    }
}
