/*
 * Breaks ties from the wrapped comparator by last message time, newest first.
 */
package com.melrazo.app.chat

class ThenByNewestComparator(private val first: Comparator<ConversationSummary>) : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        val primary = first.compare(a, b)
        // b comes before a here, so a later created_at sorts earlier.
        return if (primary == 0) compareValues(
            isoInstant(b.lastMessage.created_at),
            isoInstant(a.lastMessage.created_at)
        ) else primary
    }
}
