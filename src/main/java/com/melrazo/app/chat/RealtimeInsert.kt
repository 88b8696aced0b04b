package com.melrazo.app.chat

/**
 * Ingest a realtime insert: hydrate the full row first, then decrypt it if it
 * carries an envelope, and apply it as an incoming message.
 */
suspend fun ChatStore.handleRealtimeInsert(message: Message) {
    // If hydration returns null, the event is dropped and nothing is applied.
    val hydrated = hydrateRealtimeEnvelopeRow(message) ?: return
    applyIncoming(com.melrazo.app.crypto.E2ESession.decryptRowIfEnvelope(hydrated))
}
