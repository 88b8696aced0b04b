/*
 * Suspends on the store's contact refresh; the job itself returns nothing.
 */
package com.melrazo.app.chat

class RefreshAllContactsJob(private val store: ChatStore) {
    suspend operator fun invoke() {
        store.refreshContacts()
    }
}
