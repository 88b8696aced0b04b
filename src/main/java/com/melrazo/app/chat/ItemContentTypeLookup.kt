package com.melrazo.app.chat

/**
 * Per-index content type lookup for the chat LazyColumn: applies [contentType] to the item at the
 * given index.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items. Items sharing a content type can reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
