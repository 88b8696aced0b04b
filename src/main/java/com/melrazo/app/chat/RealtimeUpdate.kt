package com.melrazo.app.chat

/**
 * Ingest a realtime update: hydrate the full row first, then decrypt it if it
 * carries an envelope, and apply it as an in-place update rather than an insert.
 */
suspend fun ChatStore.handleRealtimeUpdate(message: Message) {
    // If hydration returns null, the update is dropped and no row changes in place.
    val hydrated = hydrateRealtimeEnvelopeRow(message) ?: return
    applyUpdateInPlace(com.melrazo.app.crypto.E2ESession.decryptRowIfEnvelope(hydrated))
}
