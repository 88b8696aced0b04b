/*
 * After the configured grace delay, ends the call as peer_gone if it is still Connected with no
 * remote and no failover or rehome in progress.
 */
package com.melrazo.app.calls

import kotlinx.coroutines.delay

internal class PeerGoneGraceCheck { suspend operator fun invoke() {
        delay(CallConfig.timeouts.peer_gone_grace_ms)
        if (CallManager.isFailingOver || CallManager.isRehoming) { CallManager.ev("peer-gone grace expired mid-rescue — ignoring (walk owns liveness)"); return }
        val bail = !CallManager.hasRemote && CallManager.state == CallState.Connected
        if (bail) CallManager.endCall("peer_gone")
}
}
