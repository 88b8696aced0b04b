package com.melrazo.app.calls

import com.melrazo.app.net.VaultSignalChannel

import io.livekit.android.room.Room

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits briefly for the publish job, leaves the call's signal topic and then
 * disconnects the room, ignoring any disconnect failure.
 */
internal suspend fun CallManager.cleanup(pubJob: Job?, cid: String?, room: Room?) {
    // The wait is capped at 800 ms so a stuck publish cannot stall teardown; a timeout is ignored.
    pubJob?.let { withTimeoutOrNull(800) { it.join() } }
    cid?.let { VaultSignalChannel.unsubscribe("vault_call_$it") }
    // Disconnect failures are swallowed so cleanup always returns normally.
    try {
        room?.disconnect()
    } catch (_: Throwable) {
    }
}
