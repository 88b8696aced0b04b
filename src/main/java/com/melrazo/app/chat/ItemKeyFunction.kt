package com.melrazo.app.chat

/**
 * Turns a per-row key into an index-based one; index must lie within items.
 */
private class ItemKeyFunction(
    private val key: (AIProviderRow) -> Any,
    private val items: List<AIProviderRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
