package com.melrazo.app.calls

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

/**
 * Flip between front/back local camera mid-call by restarting the
 * local camera track with the opposite position.
 */
fun flipCamera(wasFront: Boolean) {
    try {
        val room = CallManager.room
        val local = room?.localParticipant
        val rawPub = local?.getTrackPublication(Track.Source.CAMERA)?.track
        val videoTrack = rawPub as? LocalVideoTrack
            ?: error("no local camera track")
        videoTrack.restartTrack(
            videoTrack.options.copy(
                position = if (wasFront) CameraPosition.BACK else CameraPosition.FRONT,
            ),
        )
    } catch (t: Throwable) {
        // Restore the previous camera state and log the failure.
        CallManager.frontCamera = wasFront
        CallManager.ev("flipCamera failed: ${t.message}")
    }
}
