package com.melrazo.app.chat

import kotlin.comparisons.compareValues

class PinnedDescendingComparator<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Arguments are swapped, so larger pinned values sort first. Elements must be
        // ConversationSummary.
        return compareValues((b as ConversationSummary).pinned, (a as ConversationSummary).pinned)
    }
}
