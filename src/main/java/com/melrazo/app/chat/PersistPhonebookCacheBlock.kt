package com.melrazo.app.chat

import java.io.File

/** Writes the phonebook map to the cache file as JSON; any failure is ignored. */
class PersistPhonebookCacheBlock(
    private val store: ChatStore,
    private val snapshot: Map<String, String>,
    private val file: File,
) {
    operator fun invoke() {
        // Failures are discarded here; the caller gets no result either way.
        runCatching {
            // Encoded first, so an encoding error never reaches the file.
            val encoded = store.cacheJson.encodeToString(store.phonebookMapSerializer, snapshot)
            file.writeText(encoded)
        }
    }
}
