/*
 * Turns a per-item key function into an index-based lookup over a list.
 */
package com.melrazo.app.settings

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
