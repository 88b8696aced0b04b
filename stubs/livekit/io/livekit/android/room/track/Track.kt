// Stand-in for the LiveKit SDK's track classes: tracks carry no media here, only what the app reads
// (source, renderers, camera options) and when they started, from which RTP counts are derived.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track(val name: String, val source: Source) {
    enum class Source(val wire: String) {
        CAMERA("camera"), MICROPHONE("microphone"), SCREEN_SHARE("screen_share"), UNKNOWN("unknown");

        companion object {
            fun of(wire: String) = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
        }
    }

    /** Media flows from this moment (the stand-in's packet counts are derived from it). */
    val startedAtMs = System.currentTimeMillis()
}

open class VideoTrack(name: String, source: Source) : Track(name, source) {
    val renderers = mutableListOf<TextureViewRenderer>()
    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }
    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack(name: String, source: Source, options: LocalVideoTrackOptions) : VideoTrack(name, source) {
    var options = options
        private set

    fun restartTrack(options: LocalVideoTrackOptions = this.options) { this.options = options }
}

class TrackPublication(val track: Track?, val source: Track.Source)

enum class DataPublishReliability { RELIABLE, LOSSY }
