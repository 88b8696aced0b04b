/*
 * Waits the configured failover silence time, then starts an SDK reconnect rescue for the call.
 */
package com.melrazo.app.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun failoverSilenceDelay(cid: String) {
    val failoverSilenceMs = CallConfig.timeouts.failover_silence_ms
    delay(failoverSilenceMs)
    // It is launched on CallManager's scope, so the rescue is not a child of this coroutine.
    CallManager.scope.launch { CallManager.rescueFromSdkReconnect(cid) }
}
