/*
 * Shortly after a remote microphone event, reapplies the local mute state and the audio route.
 */
package com.melrazo.app.calls

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.delay

suspend fun remoteMicrophoneRecovery(event: RoomEvent) {
    delay(150)
    // Ignores events from a room that is no longer the current one.
    if (event.room !== CallManager.room) return
    runCatching { CallManager.room?.localParticipant?.setMicrophoneEnabled(!CallManager.muted) }
    CallManager.applyAudioRoute()
    CallManager.ev("audio route recovered after remote microphone subscription")
}
