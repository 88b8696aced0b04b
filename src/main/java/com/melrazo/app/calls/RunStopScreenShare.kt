package com.melrazo.app.calls

/** Stops our outgoing screen share and reverts the Share button. If the unpublish throws, the share state is
 *  kept and the failure is only logged. */
suspend fun runStopScreenShare() {
    try {
        CallManager.room?.localParticipant?.setScreenShareEnabled(false)
        // Also cleared when there is no room; skipped if the unpublish throws.
        CallManager.screenSharing = false
        CallManager.ev("screen share stopped")
    } catch (t: Throwable) {
        CallManager.ev("screen share stop failed (still sharing): ${t.message}")
    }
}
