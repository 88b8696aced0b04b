/*
 * Suspends on the store's call refresh; the job itself returns nothing.
 */
package com.melrazo.app.chat

class RefreshAllCallsJob(private val store: ChatStore) {
    suspend operator fun invoke() {
        store.refreshCalls()
    }
}
