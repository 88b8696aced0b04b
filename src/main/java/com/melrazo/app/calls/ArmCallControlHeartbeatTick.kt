/*
 * After waiting, one heartbeat tick samples media flow if the room is connected, or otherwise
 * reports an sfu_joining stage with the failover attempt and SFU region.
 */
package com.melrazo.app.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun armCallControlHeartbeatTick(waitMs: Long, cid: String) {
    delay(waitMs)
    // A tick does nothing if the call has been replaced or heartbeats are no longer wanted.
    if (CallManager.callId != cid || !CallManager.callControl.shouldHeartbeat) return
    val room = CallManager.room
    if (room?.state == Room.State.CONNECTED) {
        CallManager.sampleMediaFlow(sweep = false, timeoutMs = 1000)
    } else {
        CallManager.stage(cid, "sfu_joining", mapOf(
            "attempt" to JsonPrimitive(CallManager.failoverAttempt),
            "sfu" to JsonPrimitive(CallManager.sfuRegion ?: "?"),
            "stats_readable" to JsonPrimitive(false),
        ))
    }
}
