package com.melrazo.app.chat

import kotlin.comparisons.compareValues

class ThenByDescendingComparator<T>(private val thenByDescending: java.util.Comparator<Any?>) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        var primary: Int = thenByDescending.compare(a, b)
        // Ties on the wrapped comparator fall back to lastMessage.created_at, newest first.
        return if (primary == 0) compareValues(
            isoInstant((b as ConversationSummary).lastMessage.created_at),
            isoInstant((a as ConversationSummary).lastMessage.created_at)
        ) else primary
    }
}
