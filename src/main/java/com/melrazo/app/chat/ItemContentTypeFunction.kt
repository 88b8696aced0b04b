package com.melrazo.app.chat

/**
 * Turns a per-row content type into an index-based one; p1 must index into items.
 */
private class ItemContentTypeFunction(
    private val contentType: (AIProviderRow) -> Any?,
    private val items: List<AIProviderRow>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
