/*
 * Retries a call's media after tearing down the room; any failure other than cancellation ends the
 * call.
 */
package com.melrazo.app.calls

import java.util.concurrent.CancellationException

suspend fun failoverToNextRegion(cid: String) {
    CallManager.teardownRoomForRetry()
    // This is counted before connecting, so a failed attempt still counts.
    CallManager.failoverAttempt++
    try {
        CallManager.establishMedia(cid)
    } catch (e: CancellationException) {
        // Cancelled: stop here without ending the call.
    } catch (e: Throwable) {
        CallManager.endCallFailover("connect_failed")
    }
}
