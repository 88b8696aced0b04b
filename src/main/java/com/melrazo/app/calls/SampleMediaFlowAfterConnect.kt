/*
 * Waits four seconds, then samples media flow only if the call is still Connected with a room.
 */
package com.melrazo.app.calls

import kotlinx.coroutines.delay

suspend fun sampleMediaFlowAfterConnect() {
    delay(4_000)
    if (CallManager.state == CallState.Connected && CallManager.room != null) {
        CallManager.sampleMediaFlow(true)
    }
}
