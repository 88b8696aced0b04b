/*
 * Turns on the camera for the current room's local participant; any failure switches to audio-only
 * state with a hint and a log entry.
 */
package com.melrazo.app.calls

internal class CameraPublishRetry { suspend operator fun invoke() { runCatching {
            val r = CallManager.room ?: return
            r.localParticipant?.setCameraEnabled(true)
        }.onFailure { CallManager.camOff = true; CallManager.localVideoTrack = null; CallManager.cameraHint = "Camera unavailable — audio only"; CallManager.ev("camera publish after grant failed: ${it.message}") }
}
}
