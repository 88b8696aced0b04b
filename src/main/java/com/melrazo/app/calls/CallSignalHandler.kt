package com.melrazo.app.calls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Handle a signal on the topic of call [cid]. Call state changes other than
 * the rotate follow-up run on Main.
 */
suspend fun handleCallSignal(cid: String, event: String, payload: JsonObject) {
    when (event) {
        "rotate" -> {
            val attempt = (payload["attempt"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
            CallManager.followRotate(cid, attempt)
            return
        }
        "bye" -> { // the peer hung up — tear down (not for group calls)
            withContext(Dispatchers.Main) {
                if (!CallManager.isGroupCall) {
                    CallManager.ev("bye received — ending (remote_ended)")
                    CallManager.endCall("remote_ended", byLocalUser = false)
                }
            }
            return
        }
        "failover_end" -> { // end the call as connect_failed
            withContext(Dispatchers.Main) {
                CallManager.ev("peer failover_end — ending connect_failed")
                CallManager.endCall("connect_failed", byLocalUser = false)
            }
            return
        }
        "e2ee_downgrade" -> {
            withContext(Dispatchers.Main) { CallManager.downgradeCallEncryption(false) }
            return
        }
        "member_joined", "member_left" -> { /* fall through for snapshot handling */ }
        else -> return
    }

    val snapshotEl = payload["snapshot"] ?: return
    val snapshot = runCatching {
        CallManager.groupJson.decodeFromJsonElement(GroupCallSnapshot.serializer(), snapshotEl)
    }.getOrElse { return }

    withContext(Dispatchers.Main) {
        val member = (payload["member"] as? JsonPrimitive)?.content.orEmpty()
        // A member leaving a room that's now ended, with at most one member still
        // joined = the last other member left → tear down.
        val memberLeftLast = event == "member_left" && member.isNotEmpty() &&
            snapshot.status == "ended" &&
            snapshot.members.count { it.state == "joined" } <= 1
        if (snapshot.status == "ended" && (CallManager.state != CallState.Connected || memberLeftLast)) {
            CallManager.ev("$event: room ended — teardown")
            CallManager.endCall("remote_ended", byLocalUser = false)
        } else {
            CallManager.applyGroupSnapshot(snapshot)
            CallManager.ev("$event: ${if (member.isNotEmpty()) member else "member"}")
        }
    }
}
