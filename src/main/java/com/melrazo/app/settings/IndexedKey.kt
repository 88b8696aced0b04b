package com.melrazo.app.settings

/** Maps a lazy list index to the key of the item at that index. */
class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * The index must be within the list, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
