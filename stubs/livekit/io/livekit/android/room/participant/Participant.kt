// Stand-in for the LiveKit SDK's participants. The local one publishes by telling the stand-in media
// server (stubs/backend, LiveKitEndpoints) through its Room; remote ones mirror what that server reports.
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

open class Participant(val identity: String?) {
    val trackPublications = java.util.concurrent.ConcurrentHashMap<Track.Source, TrackPublication>()
    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications[source]
}

class RemoteParticipant(identity: String) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    private suspend fun publish(source: Track.Source, enabled: Boolean, track: () -> Track) {
        if (enabled == trackPublications.containsKey(source)) return
        if (enabled) trackPublications[source] = TrackPublication(track(), source) else trackPublications.remove(source)
        room.sendSignal(if (enabled) "publish" else "unpublish", source.wire)
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean) = publish(Track.Source.MICROPHONE, enabled) { Track("microphone", Track.Source.MICROPHONE) }

    suspend fun setCameraEnabled(enabled: Boolean) = publish(Track.Source.CAMERA, enabled) {
        LocalVideoTrack("camera", Track.Source.CAMERA, LocalVideoTrackOptions(CameraPosition.FRONT))
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        if (enabled && screenCaptureParams == null) return false
        publish(Track.Source.SCREEN_SHARE, enabled) { VideoTrack("screen", Track.Source.SCREEN_SHARE) }
        return true
    }

    suspend fun publishData(data: ByteArray, reliability: DataPublishReliability = DataPublishReliability.RELIABLE, topic: String? = null) =
        room.sendData(data, topic)
}
