package com.melrazo.app.settings

/** Maps a lazy list index to the content type of the item at that index. */
class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * The index must be within the list, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
