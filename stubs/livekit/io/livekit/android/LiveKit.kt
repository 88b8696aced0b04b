// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which needs native WebRTC and
// a LiveKit media server: only the members the app calls. See the stubs/livekit section in README.md.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

/** Makes rooms. */
object LiveKit {
    fun create(appContext: Context): Room = Room()
}

/** How a room connects: the RTC configuration, and whether the microphone is published on joining. */
data class ConnectOptions(
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
    val audio: Boolean = false,
)
