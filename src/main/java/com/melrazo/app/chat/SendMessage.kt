package com.melrazo.app.chat

import kotlinx.serialization.json.JsonObject

/**
 * Sends [text] to the open chat. Without a peer the message goes straight to the room [cid]
 * together with [metaPayload] (may be null); with a peer it is sent to that peer via `send`.
 */
internal suspend fun sendMessage(
    peer: String?,
    store: ChatStore,
    text: String,
    replyId: String?,
    cid: String,
    metaPayload: JsonObject?,
) {
    // metaPayload is only passed on the room path; the peer path drops it.
    if (peer == null) store.sendToCid(text, cid, replyId, metaPayload)
    else store.send(text, peer, replyId)
}
