package com.melrazo.app.chat

import android.os.SystemClock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlin.jvm.internal.Ref

/**
 * Snapshot each lazy-list state change as ((viewportDistToBottom, lastVisible,
 * totalItems), isScrollInProgress) — see [ScrollStateCollector] for what is
 * done with it.
 */
internal suspend fun collectScrollState(listState: LazyListState) {
    // uptimeMillis is monotonic, so changing the wall clock cannot stretch or cut the window.
    val openedAt = SystemClock.uptimeMillis()
    // Settle window after open during which growth is followed even if the
    // reader was not at the bottom.
    val settleWindowMs = 2500L
    // Starts true so that growth right after opening follows the newest message.
    val wasAtBottom = Ref.BooleanRef().apply { element = true }
    val atBottomSlackPx = 16
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        val last = layoutInfo.visibleItemsInfo.lastOrNull()
        // With no visible item the result is null, which the collector ignores.
        if (last == null) {
            null
        } else {
            // Distance is the item bottom minus the viewport end. For example, 900 + 200 - 1000 =
            // 100 px hidden.
            Pair(
                Triple(
                    last.offset + last.size - layoutInfo.viewportEndOffset,
                    last.index,
                    layoutInfo.totalItemsCount,
                ),
                listState.isScrollInProgress,
            )
        }
    }.collect(
        ScrollStateCollector(
            openedAt = openedAt,
            settleWindowMs = settleWindowMs,
            wasAtBottom = wasAtBottom,
            listState = listState,
            atBottomSlackPx = atBottomSlackPx,
        ),
    )
}
