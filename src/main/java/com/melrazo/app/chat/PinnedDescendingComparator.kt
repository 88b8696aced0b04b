package com.melrazo.app.chat

class PinnedDescendingComparator : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        // Arguments are swapped, so larger pinned values sort first.
        return compareValues(b.pinned, a.pinned)
    }
}
