// Stand-in for the LiveKit SDK's participants. The local one publishes by telling the stand-in media
// server (stubs/backend/CallsEndpoints.kt) through its Room; remote ones mirror what that server reports.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.util.concurrent.ConcurrentHashMap

/** A member of a room and the tracks it publishes. */
open class Participant(val identity: Identity?) {
    /** The name a member is known by in a room. */
    @JvmInline
    value class Identity(val value: String)

    internal val publications = ConcurrentHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

/** Another member of the room. */
class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

/** This device's member of the room: what it enables is published to the others. */
class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    /** Publishes or unpublishes [source]; false when the room could not be told. */
    private suspend fun publish(source: Track.Source, enabled: Boolean, track: () -> Track): Boolean {
        if (enabled == publications.containsKey(source)) return true
        if (enabled) publications[source] = TrackPublication(track(), source) else publications.remove(source)
        return room.sendSignal(if (enabled) "publish" else "unpublish", source)
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean) = publish(Track.Source.MICROPHONE, enabled) { Track() }

    suspend fun setCameraEnabled(enabled: Boolean) = publish(Track.Source.CAMERA, enabled) {
        LocalVideoTrack(LocalVideoTrackOptions(CameraPosition.FRONT))
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        if (enabled && screenCaptureParams == null) return false
        return publish(Track.Source.SCREEN_SHARE, enabled) { VideoTrack() }
    }

    /** Sends [data] to the room's other members; a failure comes back in the result. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ): Result<Unit> = runCatching { check(room.sendData(data, topic)) { "not connected" } }
}
