package com.melrazo.app.calls

/** Outgoing camera toggle. The local video track is dropped only after the request succeeds; on failure the
 *  call falls back to audio only. */
suspend fun runToggleCamera(turningOn: Boolean) {
    try {
        CallManager.room?.localParticipant?.setCameraEnabled(turningOn)
        // Turning on keeps the existing track; only turning off clears it.
        if (!turningOn) {
            CallManager.localVideoTrack = null
        }
    } catch (t: Throwable) {
        // Any failure forces the camera off, whichever direction was requested.
        CallManager.camOff = true; CallManager.localVideoTrack = null
        CallManager.cameraHint = "Camera unavailable — audio only"
        CallManager.ev("toggleCamera failed: ${t.message}")
    }
}
