package com.melrazo.app.chat

import android.os.SystemClock

import androidx.compose.foundation.lazy.LazyListState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the newest message in view while the list grows.
 *
 * Each value is ((how far the last visible item's bottom reaches past the
 * viewport end, last visible index, total items), isScrollInProgress). When
 * the last item sticks out below the viewport, no scroll is running and that
 * item is the final one, the list jumps to its end if the reader was at the
 * bottom before or the chat was opened less than [settleWindowMs] ago.
 * Otherwise [wasAtBottom] is updated from the current position.
 */
internal class ScrollStateCollector(
    private val openedAt: Long,
    private val settleWindowMs: Long,
    private val wasAtBottom: Ref.BooleanRef,
    private val listState: LazyListState,
    private val atBottomSlackPx: Int,
) : FlowCollector<Pair<Triple<Int, Int, Int>, Boolean>?> {
    override suspend fun emit(value: Pair<Triple<Int, Int, Int>, Boolean>?) {
        // Null means no item is visible yet, so there is nothing to decide.
        val (geom, scrolling) = value ?: return
        val (viewportDistToBottom, lastVisibleIndex, totalItems) = geom
        val nowMs = SystemClock.uptimeMillis()
        // Example: opened at 1000 ms with a 2500 ms window, growth is followed until 3500 ms.
        val settleWindowOpen = nowMs - openedAt < settleWindowMs
        // A positive distance means the last item's bottom lies below the viewport end, so it is
        // not fully shown.
        if (viewportDistToBottom > 0 &&
            !scrolling &&
            lastVisibleIndex == totalItems - 1 &&
            (wasAtBottom.element || settleWindowOpen)
        ) {
            // Instant jump, no animation.
            if (totalItems > 0) {
                listState.scrollToItem(totalItems - 1, Int.MAX_VALUE)
            }
        } else {
            // Within two items of the end and overhanging by no more than the slack counts as at
            // bottom. With 16 px slack, 10 px still counts.
            wasAtBottom.element =
                lastVisibleIndex >= totalItems - 2 &&
                viewportDistToBottom <= atBottomSlackPx
        }
    }
}
