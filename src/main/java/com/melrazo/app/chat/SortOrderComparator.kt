package com.melrazo.app.chat

internal class SortOrderComparator(
    private val first: Comparator<AIProviderRow>
) : Comparator<AIProviderRow> {
    /**
     * Rows tied by [first] fall back to sort_order; a missing sort_order counts as 999.
     */
    override fun compare(left: AIProviderRow, right: AIProviderRow): Int {
        val reachableCompare = first.compare(left, right)
        if (reachableCompare != 0) return reachableCompare
        return compareValues(left.sort_order ?: 999, right.sort_order ?: 999)
    }
}
