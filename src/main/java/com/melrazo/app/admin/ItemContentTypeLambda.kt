package com.melrazo.app.admin

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeLambda(private val contentType: kotlin.jvm.functions.Function1<Any?, Any?>, private val items: List<Any?>) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
