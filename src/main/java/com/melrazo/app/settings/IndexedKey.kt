package com.melrazo.app.settings

import kotlin.jvm.internal.Lambda

/** Maps a lazy list index to the key of the item at that index. */
class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    /**
     * The index must be within the list, or get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items.get(index))
}
