package com.melrazo.app.calls

/** Apply a mic-mute change to the published LiveKit audio track of the current room. Best-effort. */
suspend fun runToggleMute(muted: Boolean) {
    try {
        // Enabled is the inverse of muted, so muted = true disables the mic.
        CallManager.room?.localParticipant?.setMicrophoneEnabled(!muted)
    } catch (_: Throwable) {}
}
