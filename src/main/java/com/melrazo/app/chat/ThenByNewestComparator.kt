package com.melrazo.app.chat

import kotlin.comparisons.compareValues

class ThenByNewestComparator<T>(private val first: java.util.Comparator<Any?>) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val primary = first.compare(a, b)
        // Ties on the wrapped comparator fall back to lastMessage.created_at, newest first.
        return if (primary == 0) compareValues(
            isoInstant((b as ConversationSummary).lastMessage.created_at),
            isoInstant((a as ConversationSummary).lastMessage.created_at)
        ) else primary
    }
}
