/*
 * Runs the store's recent-message prefetch and passes back its Boolean result unchanged.
 */
package com.melrazo.app.chat

class RefreshAllPrefetchJob(private val store: ChatStore) {
    suspend operator fun invoke(): Boolean = store.prefetchRecentMessages()
}
