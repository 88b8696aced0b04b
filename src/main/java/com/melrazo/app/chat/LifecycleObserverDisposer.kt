package com.melrazo.app.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Disposable effect result that removes [observer] from [lifecycle]
 * when the effect leaves the composition.
 */
class LifecycleObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer stays registered and keeps receiving events after leaving
     * composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
