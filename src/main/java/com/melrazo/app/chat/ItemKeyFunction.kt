package com.melrazo.app.chat

/**
 * Turns a per-row key into an index-based one; p1 must index into items.
 */
private class ItemKeyFunction(
    private val key: (AIProviderRow) -> Any,
    private val items: List<AIProviderRow>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
