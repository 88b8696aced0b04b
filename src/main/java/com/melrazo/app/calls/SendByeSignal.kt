package com.melrazo.app.calls

import com.melrazo.app.net.VaultSignalChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 1:1 call BYE signal: tell the recipient the call is over.
 *
 * Sent as a `bye` event on the call's `vault_call_<callId>` channel, addressed
 * to the recipient via the `to` field.
 */
internal suspend fun sendByeSignal(callId: String, recipient: String) {
    // For callId "42" this publishes on "vault_call_42"; only the payload's "to" field names the
    // recipient.
    VaultSignalChannel.send(
        "vault_call_$callId",
        "bye",
        buildJsonObject { put("to", recipient) },
    )
}
