package com.melrazo.app.admin

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
