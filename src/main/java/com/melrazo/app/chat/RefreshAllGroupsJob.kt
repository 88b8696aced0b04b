/*
 * Runs the store's group refresh and passes back its Boolean result unchanged.
 */
package com.melrazo.app.chat

class RefreshAllGroupsJob(private val store: ChatStore) {
    suspend operator fun invoke(): Boolean = store.refreshGroups()
}
