package com.melrazo.app.calls

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.core.content.ContextCompat

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Register the app's phone account + route incoming/outgoing calls
 * through ConnectionService as a self-managed phone account.
 *
 * This is a best-effort layer: if the user hasn't granted
 * `MANAGE_OWN_CALLS`, every helper returns without registering.
 */
object TelecomBridge {

    private const val TAG = "TelecomBridge"
    /**
     * This is part of the account identity, and changing it makes a new account distinct from any
     * already registered.
     */
    private const val ACCOUNT_ID = "vault-messenger-account"

    @Volatile private var registered = false

    /**
     * `true` if the app holds `MANAGE_OWN_CALLS`.
     */
    fun isAvailable(ctx: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.MANAGE_OWN_CALLS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Register the phone account with Telecom. Idempotent. Logs but
     * does not throw on failure.
     */
    fun ensureRegistered(ctx: Context) {
        // Only a successful registration is cached, so the permission is rechecked on each call
        // until then.
        if (registered) return
        if (!isAvailable(ctx)) return
        try {
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = phoneAccountHandle(ctx)
            val account = PhoneAccount.builder(handle, "VAULT")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setSupportedUriSchemes(listOf("tel"))
                .setShortDescription("VAULT messenger calls")
                .build()
            tm.registerPhoneAccount(account)
            // This is set only after registerPhoneAccount returns, so a failed attempt leaves it
            // false and the next call retries.
            registered = true
        } catch (t: Throwable) {
            SentryLogcatAdapter.w(TAG, "phone account registration failed: ${t.message}")
        }
    }

    /**
     * Tell Telecom a call has arrived. Returns `true` on success.
     *
     * The `vault_*` extras carry the call metadata [VaultConnectionService] reads
     * (call kind, group, title, media kind, key envelope, E2EE capability).
     */
    fun startIncoming(
        ctx: Context,
        callId: String,
        from: String,
        offerSdp: String,
        callKind: String = "direct",
        groupId: String? = null,
        title: String? = null,
        mediaKind: String = "audio",
        // Call-key envelope for this device, or null when none is supplied.
        callKeyEnvelope: String? = null,
        // Whether E2EE calls are allowed.
        e2eeCap: Boolean = false,
    ): Boolean {
        // Without MANAGE_OWN_CALLS nothing is registered and the caller gets false.
        if (!isAvailable(ctx)) return false
        return try {
            // Registration failures are only logged, so the incoming call is still attempted, and
            // any exception it raises yields false.
            ensureRegistered(ctx)
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = phoneAccountHandle(ctx)
            val extras = Bundle().apply {
                putString("vault_call_id", callId)
                putString("vault_from", from)
                putString("vault_offer_sdp", offerSdp)
                putString("vault_call_kind", callKind)
                putString("vault_group_id", groupId)
                putString("vault_call_title", title)
                putString("vault_media_kind", mediaKind)
                putString("vault_call_key_env", callKeyEnvelope)
                putBoolean("vault_e2ee_cap", e2eeCap)
                // This uses the "tel" scheme, the only one the account declares, and places [from]
                // in it as given.
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("tel", from, null)
                )
            }
            // Telecom handles the request asynchronously, so true means the request was accepted,
            // not that the call connected.
            tm.addNewIncomingCall(handle, extras)
            true
        } catch (t: Throwable) {
            SentryLogcatAdapter.w(TAG, "addNewIncomingCall failed: ${t.message}")
            false
        }
    }

    /**
     * Outgoing call: place a self-managed outgoing call through Telecom.
     * Returns `true` on success.
     */
    fun startOutgoing(ctx: Context, toHandle: String): Boolean {
        if (!isAvailable(ctx)) return false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.MANAGE_OWN_CALLS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return try {
            ensureRegistered(ctx)
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val handle = phoneAccountHandle(ctx)
            val extras = Bundle().apply {
                putString("vault_to_handle", toHandle)
                // This routes placeCall to this self-managed account.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
            }
            tm.placeCall(Uri.fromParts("tel", toHandle, null), extras)
            true
        } catch (t: Throwable) {
            SentryLogcatAdapter.w(TAG, "placeCall failed: ${t.message}")
            false
        }
    }

    /**
     * Forwards a remote-side disconnect of [callId] to
     * [VaultConnection.disconnectRemote].
     */
    fun dismissRemote(callId: String, answeredElsewhere: Boolean) {
        VaultConnection.disconnectRemote(callId, answeredElsewhere)
    }

    /**
     * This must equal the handle registered in ensureRegistered, with the same service component
     * and ACCOUNT_ID, or Telecom treats it as a different, unregistered account.
     */
    private fun phoneAccountHandle(ctx: Context): PhoneAccountHandle {
        return PhoneAccountHandle(
            ComponentName(ctx, VaultConnectionService::class.java),
            ACCOUNT_ID,
        )
    }
}
