package com.melrazo.app.calls

import kotlinx.coroutines.delay

/** Arms the connect deadline. Failover OFF: end with connect_timeout. Failover ON: the
 *  driver owns rotation/give-up, but a FOLLOWER that is still not connected gets its own
 *  connect_failed ceiling once the follower pre-active ceiling expires. */
internal suspend fun armConnectTimeoutCheck(cid: String) {
    delay(CallConfig.timeouts.connect_ms)
    // Checked after the delay because the call may have ended, changed or connected meanwhile.
    if (CallManager.callId != cid || CallManager.state == CallState.Connected) return
    if (!CallConfig.failoverEnabled) { CallManager.endCall("connect_timeout"); return }
    // Drivers, and all devices when single-driver mode is off, leave give-up to failover.
    if (!CallManager.singleDriverActive || CallManager.isDriver()) {
        CallManager.ev("connect timeout (failover owns rotation/give-up)")
        return
    }
    // connect_ms has already elapsed, so only the rest is waited: ceiling 30000 and connect 12000
    // waits 18000 more. A shorter ceiling gives zero.
    val ceilingMs = (CallConfig.timeouts.follower_preactive_ceiling_ms - CallConfig.timeouts.connect_ms).coerceAtLeast(0L)
    CallManager.ev("connect timeout — FOLLOWER pre-active; arming F4 ceiling (+${ceilingMs}ms)")
    delay(ceilingMs)
    if (CallManager.callId != cid || CallManager.state == CallState.Connected) return
    CallManager.ev("F4 follower pre-active ceiling expired — giving up (connect_failed)")
    CallManager.endCallFailover("connect_failed")
}
