package com.melrazo.app.calls

import com.melrazo.app.net.VaultSignalChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Send a 1:1 call signal on the recipient's `vault_invite_<recipient>` inbox.
 *
 * The payload carries the call id; a `call:cancel` event also carries the
 * cancel reason.
 */
internal suspend fun sendInviteSignal(
    recipient: String,
    event: String,
    callId: String,
    cancelReason: String?,
) {
    VaultSignalChannel.send(
        "vault_invite_$recipient",
        event,
        buildJsonObject {
            put("callId", callId)
            // Only the exact event "call:cancel" adds "reason"; a null cancelReason is written as
            // JSON null rather than omitted.
            if (event == "call:cancel") put("reason", cancelReason)
        },
    )
}
