/*
 * Binds a coroutine scope and the four health states into a () -> Any? value, so
 * adminSfuRefreshHealth can be started with no arguments.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** No-argument callback running the screen's refresh with the captured scope and state. */
class AdminSfuRefreshAction(
    val scope: CoroutineScope,
    val errState: MutableState<String>,
    val loadingState: MutableState<Boolean>,
    val edgesState: MutableState<List<SfuEdge>>,
    val updatedAtState: MutableState<Long?>
) : () -> Any? {
    /**
     * Returns adminSfuRefreshHealth's result unchanged.
     */
    override fun invoke(): Any? {
        return adminSfuRefreshHealth(
            this.scope,
            this.errState,
            this.loadingState,
            this.edgesState,
            this.updatedAtState,
        )
    }
}
