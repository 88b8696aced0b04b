/*
 * Prepares region ranking for a ringing call, but only while cid is still the current call.
 */
package com.melrazo.app.calls

internal suspend fun warmIncomingRoute(cid: String) {
    CallManager.ensureConfigForRanking()
    // The call may have changed while the config was loading, so a stale cid skips the ranking.
    if (CallManager.callId != cid) return
    CallManager.rankRegions()
    CallManager.ev("incoming route ranking prepared while ringing")
}
