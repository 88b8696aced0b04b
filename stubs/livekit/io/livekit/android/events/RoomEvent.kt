// Stand-in for the LiveKit SDK's room events: the ones the stand-in Room emits.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

/** The events of a room, as a flow to collect. */
class EventListenable<T>(val events: SharedFlow<T>)

/** What happens in a room: members coming and going, their tracks, data packets, the room's end. */
sealed class RoomEvent(val room: Room) {
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(
        room: Room,
        val track: Track,
        val publication: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)

    /** The SDK names the publication of this event in the plural. */
    class TrackUnsubscribed(
        room: Room,
        val track: Track,
        val publications: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent(room)

    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) :
        RoomEvent(room)
}
