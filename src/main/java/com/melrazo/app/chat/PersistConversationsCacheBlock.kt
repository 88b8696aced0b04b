package com.melrazo.app.chat

import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/** Writes the conversation list to the cache file as JSON; any failure is ignored. */
class PersistConversationsCacheBlock(
    private val store: ChatStore,
    private val snapshot: List<ConversationSummary>,
    private val file: File,
) {
    operator fun invoke() {
        // Errors from encoding or writing are swallowed, so callers never learn whether the cache
        // was saved.
        runCatching {
            val encoded =
                store.cacheJson.encodeToString(ListSerializer(ConversationSummary.serializer()), snapshot)
            file.writeText(encoded)
        }
    }
}
