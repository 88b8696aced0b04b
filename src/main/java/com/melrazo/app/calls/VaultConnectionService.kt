/*
 * Turns Telecom connection requests into VaultConnection objects for self-managed calls. For an
 * incoming request it reads the invite details from the request extras, passes them to CallManager
 * when a call id is present, then returns a ringing connection with a caller title. For an
 * outgoing request it finds the target handle, starts the call through CallManager and returns a
 * dialing connection. The keys in the companion object are the extras these two methods read.
 */
package com.melrazo.app.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.StatusHints
import android.telecom.TelecomManager
import com.melrazo.app.VaultApp

/**
 * [ConnectionService] that hands VAULT calls to the Android Telecom framework.
 * Incoming and outgoing calls are VaultConnection instances.
 */
class VaultConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        // An empty call id forwards no invite, and VaultConnection then skips registering itself,
        // so disconnectRemote cannot reach it.
        val callId = request.extras?.getString(EXTRA_CALL_ID) ?: ""
        val from = request.extras?.getString(EXTRA_FROM) ?: "VAULT"
        val offerSdp = request.extras?.getString(EXTRA_OFFER_SDP) ?: ""
        val callKind = request.extras?.getString(EXTRA_CALL_KIND) ?: "direct"
        val groupId = request.extras?.getString(EXTRA_GROUP_ID)
        val groupName = request.extras?.getString(EXTRA_CALL_TITLE)
        val mediaKind = request.extras?.getString(EXTRA_MEDIA_KIND) ?: "audio"
        val callKeyEnv = request.extras?.getString(EXTRA_CALL_KEY_ENV)
        // With no extras the safe call yields null, and the comparison with true turns that into
        // false.
        val e2ee = request.extras?.getBoolean(EXTRA_E2EE_CAP, false) == true
        if (callId.isNotEmpty()) {
            CallManager.handlePushedInvite(
                callId,
                from,
                offerSdp,
                callKind,
                groupId,
                groupName,
                mediaKind = mediaKind,
                callKeyEnv = callKeyEnv,
                e2eeCap = e2ee,
            )
        }
        // Only the exact media kind "video" turns on video capabilities; missing extras default to
        // "audio".
        val conn = VaultConnection(Direction.Inbound, callId, mediaKind == "video")
        conn.setRinging()
        // A group call presents the group's name as the caller's title instead
        // of the member who dialed in.
        val named = VaultApp.instance.chat.displayName(from)
        // With kind "group" and title "Team" the caller shows as "Team"; a blank title or a direct
        // call falls back to the chat display name, then to "@" plus the handle.
        val display = (groupName?.takeIf { callKind != "direct" && it.isNotBlank() }) ?: named ?: "@$from"
        conn.setCallerDisplayName(display, TelecomManager.PRESENTATION_ALLOWED)
        conn.statusHints = StatusHints("VAULT", null, null)
        return conn
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        // The extra wins; otherwise an address "vault:abc" yields "abc", and a null address yields
        // "".
        val handle = request.extras?.getString(EXTRA_TO_HANDLE)
            ?: request.address?.schemeSpecificPart.orEmpty()
        // An empty handle starts no call, so the connection gets an empty id and stays
        // unregistered.
        val callId = if (handle.isNotEmpty()) CallManager.startCall(handle) else null
        val conn = VaultConnection(Direction.Outbound, callId.orEmpty())
        conn.setDialing()
        val display = VaultApp.instance.chat.displayName(handle) ?: "@$handle"
        conn.setCallerDisplayName(display, TelecomManager.PRESENTATION_ALLOWED)
        return conn
    }

    companion object {
        const val EXTRA_TO_HANDLE = "vault_to_handle"
        const val EXTRA_CALL_ID = "vault_call_id"
        const val EXTRA_FROM = "vault_from"
        const val EXTRA_OFFER_SDP = "vault_offer_sdp"
        const val EXTRA_CALL_KIND = "vault_call_kind"
        const val EXTRA_GROUP_ID = "vault_group_id"
        const val EXTRA_CALL_TITLE = "vault_call_title"
        const val EXTRA_MEDIA_KIND = "vault_media_kind"
        const val EXTRA_CALL_KEY_ENV = "vault_call_key_env"
        const val EXTRA_E2EE_CAP = "vault_e2ee_cap"
    }
}
