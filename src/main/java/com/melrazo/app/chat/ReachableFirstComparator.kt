/*
 * Orders provider rows so that reachable ones come before locked ones, judged against the credits
 * value at compare time.
 */
package com.melrazo.app.chat

import androidx.compose.runtime.MutableState

internal class ReachableFirstComparator(
    private val creditsRemaining: MutableState<Int?>
) : Comparator<AIProviderRow> {
    override fun compare(left: AIProviderRow, right: AIProviderRow): Int {
        val leftReachable = isReachable(creditsRemaining.value, left)
        val rightReachable = isReachable(creditsRemaining.value, right)
        // Reachable maps to 0 and unreachable to 1, so two rows of the same kind return 0 and a
        // tie-breaker such as SortOrderComparator decides.
        return compareValues(if (leftReachable) 0 else 1, if (rightReachable) 0 else 1)
    }
}
