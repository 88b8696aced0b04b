/*
 * Suspends on the store's presence refresh; the job itself returns nothing.
 */
package com.melrazo.app.chat

class RefreshAllPresenceJob(private val store: ChatStore) {
    suspend operator fun invoke() {
        store.refreshPresence()
    }
}
