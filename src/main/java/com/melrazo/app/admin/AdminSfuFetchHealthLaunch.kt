/*
 * A suspending pass-through that hands the error, loading, edge list and updated-at states
 * unchanged to fetchHealth, so it runs in the caller's coroutine.
 */
package com.melrazo.app.admin

import androidx.compose.runtime.MutableState

internal suspend fun adminSfuFetchHealthLaunch(
    errState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    edgesState: MutableState<List<SfuEdge>>,
    updatedAtState: MutableState<Long?>,
) {
    fetchHealth(
        errState,
        loadingState,
        edgesState,
        updatedAtState,
    )
}
