// Stand-in for the LiveKit SDK's prefixed WebRTC classes (livekit.org.webrtc): only the members the app calls.
package livekit.org.webrtc

/**
 * Builds ICE servers for a configuration that, unlike WebRTC's, holds only that server list.
 */
class PeerConnection private constructor() {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
