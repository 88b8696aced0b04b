package com.melrazo.app.admin

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyLambda(private val key: kotlin.jvm.functions.Function1<Any?, Any?>, private val items: List<Any?>) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
