package com.melrazo.app.calls

import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile
import com.melrazo.app.VaultApp
import java.util.concurrent.ConcurrentHashMap

/**
 * The [Connection] object that represents one VAULT call session at the OS level.
 */
class VaultConnection(
    private val direction: Direction,
    private val callId: String = "",
    isVideo: Boolean = false,
) : Connection() {

    /**
     * A non-empty callId registers this instance in live so disconnectRemote can find it; only an
     * outbound connection that started no call has none and stays unregistered.
     */
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_MUTE or
            CAPABILITY_SUPPORT_HOLD or
            if (isVideo) CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL else 0
        if (isVideo) videoState = VideoProfile.STATE_BIDIRECTIONAL
        setAudioModeIsVoip(true)
        if (callId.isNotEmpty()) live[callId] = this
    }

    private fun finish(cause: DisconnectCause) {
        // The two-argument remove drops the entry only if it still maps to this instance, so a
        // newer connection under the same callId stays registered.
        if (callId.isNotEmpty()) live.remove(callId, this)
        setDisconnected(cause)
        destroy()
    }

    override fun onAnswer() {
        super.onAnswer()
        CallManager.acceptIncoming()
        setActive()
    }

    override fun onReject() {
        super.onReject()
        CallManager.rejectIncoming()
        finish(DisconnectCause(DisconnectCause.REJECTED))
    }

    override fun onDisconnect() {
        super.onDisconnect()
        CallManager.endCall("user_hangup")
        finish(DisconnectCause(DisconnectCause.LOCAL))
    }

    override fun onAbort() {
        super.onAbort()
        CallManager.endCall("aborted")
        finish(DisconnectCause(DisconnectCause.CANCELED))
    }

    override fun onShowIncomingCallUi() {
        super.onShowIncomingCallUi()
        // A self-managed call shows its own ringing screen.
        val app = VaultApp.instance
        app.startActivity(Intent(app, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("call_id", callId).putExtra("from", CallManager.peerHandle))
    }

    override fun onHold() {
        super.onHold()
        setOnHold()
    }

    override fun onUnhold() {
        super.onUnhold()
        setActive()
    }

    companion object {
        private val live = ConcurrentHashMap<String, VaultConnection>()

        /** The call was answered or connected in the app: tell Telecom it is active. */
        fun markActive(callId: String) { live[callId]?.setActive() }

        /** The call ended on the other side or was answered elsewhere — drop the
         *  OS-level connection for [callId]. Safe no-op when none is registered. */
        fun disconnectRemote(callId: String, answeredElsewhere: Boolean) {
            // Removing first means only one caller gets the connection to tear down. Exceptions
            // from setDisconnected or destroy are swallowed.
            val conn = live.remove(callId) ?: return
            val cause = DisconnectCause(
                if (answeredElsewhere) {
                    DisconnectCause.ANSWERED_ELSEWHERE
                } else {
                    DisconnectCause.REMOTE
                },
            )
            runCatching {
                conn.setDisconnected(cause)
                conn.destroy()
            }
        }
    }
}
