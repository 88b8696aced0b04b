package com.melrazo.app.chat

/**
 * Reconcile local state for a conversation the server invalidated.
 */
suspend fun ChatStore.handleServerInvalidation(conversationId: String) {
    // Reconciliation receives only the conversation id, with no other event data.
    reconcileServerInvalidation(conversationId)
}
