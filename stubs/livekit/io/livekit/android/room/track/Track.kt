// Stand-in for the LiveKit SDK's track classes: tracks carry no media here, only what the app reads
// (camera options); a track's source sits on its publication, as in the SDK.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

/** A media track (no media flows here). */
open class Track internal constructor() {
    /** Where a track's media comes from. */
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }
}

/** A video track; renderers added to it draw nothing, as no frames arrive. */
open class VideoTrack internal constructor() : Track() {
    fun addRenderer(renderer: TextureViewRenderer) = Unit
    fun removeRenderer(renderer: TextureViewRenderer) = Unit
}

/** Which camera a local video track captures from. */
enum class CameraPosition { FRONT, BACK }

/** The capture options of a local video track. */
data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

/** The local camera track: restarting it with other options switches the camera. */
class LocalVideoTrack internal constructor(options: LocalVideoTrackOptions) : VideoTrack() {
    var options = options
        private set

    fun restartTrack(options: LocalVideoTrackOptions = this.options) { this.options = options }
}

/** A published track and its source. */
class TrackPublication internal constructor(val track: Track?, val source: Track.Source)

/** How a data packet is delivered. */
enum class DataPublishReliability { RELIABLE }
