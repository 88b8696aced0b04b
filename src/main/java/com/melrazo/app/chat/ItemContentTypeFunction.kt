package com.melrazo.app.chat

/**
 * Turns a per-row content type into an index-based one; index must lie within items.
 */
private class ItemContentTypeFunction(
    private val contentType: (AIProviderRow) -> Any?,
    private val items: List<AIProviderRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
