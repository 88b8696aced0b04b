/*
 * Suspends on the store's channel refresh; the job itself returns nothing.
 */
package com.melrazo.app.chat

class RefreshAllChannelsJob(private val store: ChatStore) {
    suspend operator fun invoke() {
        store.refreshChannels()
    }
}
