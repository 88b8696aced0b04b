package com.melrazo.app.calls

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

/**
 * Publish a `vault_bye` data-channel packet with the given call_id.
 *
 * Wire format: JSON `{"type":"bye","call_id":"<id>"}` on topic `vault_bye`.
 *
 * A missing room or local participant is a no-op, and any failure is swallowed.
 */
internal suspend fun publishByeData(room: Room?, callId: String) {
    try {
        // With no room or no local participant, the safe calls skip publishing, so nothing is sent
        // and nothing is thrown. A failed publish comes back as a failed Result, thrown here into the catch.
        room?.localParticipant?.publishData(
            "{\"type\":\"bye\",\"call_id\":\"$callId\"}".toByteArray(),
            DataPublishReliability.RELIABLE,
            "vault_bye",
        )?.getOrThrow()
    } catch (e: Throwable) {
        // Best effort: a bye that cannot be published is ignored.
    }
}
