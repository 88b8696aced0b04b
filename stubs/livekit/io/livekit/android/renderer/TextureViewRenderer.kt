// Stand-in for the LiveKit SDK's TextureViewRenderer: a TextureView the app hands video tracks to
// (no WebRTC decoder here, so it draws no frames and its drawing settings change nothing).
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon

/** The view a video track draws into. */
class TextureViewRenderer(context: Context) : TextureView(context) {
    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit
    fun setMirror(mirror: Boolean) = Unit
    fun release() = Unit
}
