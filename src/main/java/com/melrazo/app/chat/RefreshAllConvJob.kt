/*
 * Runs the store's conversation refresh and passes back its Boolean result unchanged.
 */
package com.melrazo.app.chat

class RefreshAllConvJob(private val store: ChatStore) {
    suspend operator fun invoke(): Boolean = store.refreshConversations()
}
