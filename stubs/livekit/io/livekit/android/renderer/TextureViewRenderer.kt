// Stand-in for the LiveKit SDK's TextureViewRenderer: a TextureView that remembers how it is to draw
// the frames of the tracks it is added to (no WebRTC decoder here, so it draws none).
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon

class TextureViewRenderer(context: Context) : TextureView(context) {
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    var mirror = false
        private set
    var released = false
        private set

    fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    fun release() { released = true }
}
