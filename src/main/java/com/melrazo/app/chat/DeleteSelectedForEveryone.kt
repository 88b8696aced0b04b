/*
 * Suspend wrapper that deletes the given message ids from chat cid for everyone.
 */
package com.melrazo.app.chat

suspend fun deleteSelectedForEveryone(store: ChatStore, ids: List<String>, cid: String) {
    store.deleteManyForEveryone(ids, cid)
}
