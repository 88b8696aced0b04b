/*
 * Sends a call:cancel event on this user's own invite topic, carrying the call id and the
 * answered_elsewhere reason.
 */
package com.melrazo.app.calls

import com.melrazo.app.net.VaultSignalChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun sendAnsweredElsewhereCancel(me: String, cid: String) {
    VaultSignalChannel.send(
        topic = "vault_invite_$me",
        event = "call:cancel",
        payload = buildJsonObject {
            put("callId", cid)
            put("reason", "answered_elsewhere")
        },
    )
}
