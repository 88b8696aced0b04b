package com.melrazo.app.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After the silence window, checks whether media flows and fails over if it does not.
 */
internal suspend fun CallManager.armMediaWatchdog(waitMs: Long?, cid: String) {
    // A null waitMs falls back to the configured silence window.
    delay(waitMs ?: CallConfig.timeouts.failover_silence_ms)
    scope.launch { checkMediaOrFailover(cid) }
}
