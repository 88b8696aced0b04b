package com.melrazo.app.calls

import android.content.Intent
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts publishing our screen share. Requires the MediaProjection consent [resultData]; a failure only
 *  resets the share state and is logged. */
suspend fun runScreenShare(resultData: Intent) {
    try {
        val r = CallManager.room
        val ok = if (r == null) {
            false
        } else {
            // onStop fires when capture ends outside our control; the flag reset is posted to
            // Main.
            r.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(resultData, onStop = {
                CallManager.scope.launch(Dispatchers.Main) { CallManager.screenSharing = false }
            }))
        }
        // False when there is no room, so the share state reflects what was actually published.
        CallManager.screenSharing = ok
        CallManager.ev(if (ok) "screen share started" else "screen share not published")
    } catch (t: Throwable) {
        CallManager.screenSharing = false
        CallManager.ev("screen share failed: ${t.message}")
    }
}
