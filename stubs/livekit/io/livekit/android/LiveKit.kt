// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which needs native WebRTC and
// a LiveKit media server: only the members the app calls. See stubs/livekit/README section in README.md.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
    val audio: Boolean = false,
    val video: Boolean = false,
)
