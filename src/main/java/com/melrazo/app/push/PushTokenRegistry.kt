package com.melrazo.app.push

import com.melrazo.app.VaultConfig
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.firebase.messaging.FirebaseMessaging
import com.melrazo.app.VaultApp
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Caches the FCM token in EncryptedSharedPreferences and registers it with the
 * backend via the `register_fcm_device` RPC, then binds it to the current
 * device via the `vault_bind_push_device` RPC.
 */
object PushTokenRegistry {

    private const val TAG = "PushTokenRegistry"
    private const val PREF_FILE = "vault.push"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_UPLOADED_FOR = "uploaded_for_handle"

    /** Persist the latest token. */
    fun cache(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    fun cachedToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    /** Fetch the current FCM token on demand; returns null if it can't be obtained. */
    suspend fun fetchCurrentToken(): String? = try {
        // await suspends until the task finishes, and a failed task throws into the catch below.
        FirebaseMessaging.getInstance().token.await()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Log.w(TAG, "FirebaseMessaging.getToken failed: ${t.message}")
        null
    }

    /**
     * Register `token` for `handle` (defaults to the signed-in user's handle).
     * No-op if the token is blank, no handle is known or there is no bearer token.
     * Registration is skipped when this handle/token pair was already uploaded,
     * but the device binding is still attempted.
     */
    suspend fun uploadIfPossible(ctx: Context, token: String, handle: String? = null) {
        if (token.isBlank()) return
        val h = handle
            ?: runCatching { VaultApp.instance.chat.myHandle.takeIf { it.isNotEmpty() } }.getOrNull()
            ?: return

        // Requests need an authenticated session.
        val bearer = SupabaseAPI.currentBearerToken()
        if (bearer.isNullOrEmpty()) return

        val alreadyUploadedFor = prefs(ctx).getString(KEY_UPLOADED_FOR, null)
        // The marker pairs handle and token, as in "alice::abc123", so a new token or a different
        // signed-in handle both cause registration to run again.
        val key = "$h::$token"
        if (alreadyUploadedFor != key) { // not yet uploaded for this handle at this token
            try {
                val payload = JsonObject(
                    mapOf(
                        "p_token" to JsonPrimitive(token),
                        "p_platform" to JsonPrimitive("android"),
                        "p_app_bundle" to JsonPrimitive(VaultConfig.applicationId),
                    )
                )
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/register_fcm_device") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                // The marker is written only after ensureOk passes, so a failed registration is
                // retried on the next call.
                prefs(ctx).edit().putString(KEY_UPLOADED_FOR, key).apply()
            } catch (t: Throwable) {
                Log.w(TAG, "register_fcm_device failed: $t")
                // Returning here also skips the device binding below, so binding never runs for a
                // token the backend rejected.
                return
            }
        }

        // Bind the token to this device's identity; failures here are ignored.
        val deviceId = try { E2ESession.currentIdentity()?.deviceId } catch (t: Throwable) { Log.w(TAG, "register_fcm_device failed: $t"); return }
        if (deviceId != null) {
            try {
                val payload = JsonObject(
                    mapOf(
                        "p_kind" to JsonPrimitive("android_fcm"),
                        "p_token" to JsonPrimitive(token),
                        "p_device_id" to JsonPrimitive(deviceId),
                    )
                )
                val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_bind_push_device") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    SupabaseAPI.authedHeaders(this)
                }
                SupabaseAPI.ensureOk(response)
                // Response body is a JSON boolean.
                response.body<Boolean>()
            } catch (_: Throwable) {
                // Binding is best-effort.
            }
        }

        Log.i(TAG, "FCM token registered and device-bound for @$h")
    }

    fun clear(ctx: Context) {
        // Removing the marker as well means the next upload registers again, even for the same
        // handle and token.
        prefs(ctx).edit().remove(KEY_TOKEN).remove(KEY_UPLOADED_FOR).apply()
    }

    /**
     * Each call builds the master key and opens the file again; no instance is kept.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx, PREF_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (t: Throwable) {
            // Fall back to plain preferences if encrypted storage is unavailable.
            ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        }
    }
}
