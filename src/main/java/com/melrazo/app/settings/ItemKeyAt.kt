package com.melrazo.app.settings

/** Maps a lazy list index to the key computed for the item at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?  {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
