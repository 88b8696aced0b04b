package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult

/**
 * onDispose teardown for the store's active conversation id.
 */
class ActiveCidDisposable(private val store: ChatStore, private val cid: String) : DisposableEffectResult {
    /**
     * cid is the value captured when this result was built, not any later chat's id.
     */
    override fun dispose() {
        // Clear the active-conversation id only if we're still the active one (a
        // newer chat may have set it already when this effect re-runs).
        if (store.activeCid == cid) store.activeCid = null
    }
}
