package com.melrazo.app.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.collect

/** Forward every LiveKit room event to [CallManager]. */
suspend fun Room.observeRoomEvents() {
    events.events.collect { event ->
        CallManager.onRoomEvent(event)
    }
}
