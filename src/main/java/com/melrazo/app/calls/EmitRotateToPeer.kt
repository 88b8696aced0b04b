package com.melrazo.app.calls

import com.melrazo.app.net.VaultSignalChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Direct rotation notice: unicasts `rotate` with the attempt number to
 * each candidate on the call's signal channel.
 */
internal suspend fun emitRotateToPeer(targets: List<String>, cid: String, attempt: Int) {
    // Sends one message per target, each carrying its own "to"; an empty list sends nothing.
    for (to in targets) {
        VaultSignalChannel.send(
            "vault_call_$cid",
            "rotate",
            buildJsonObject {
                put("to", to)
                put("attempt", attempt)
            },
        )
    }
}
