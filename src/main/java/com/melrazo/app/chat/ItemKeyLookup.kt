package com.melrazo.app.chat

/**
 * Per-index key lookup for the chat LazyColumn: applies [key] to the item at the given index.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items. A null key makes LazyColumn fall back to position-based keys.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
