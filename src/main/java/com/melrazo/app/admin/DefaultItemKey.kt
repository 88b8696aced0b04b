package com.melrazo.app.admin

// Default per-item lambda for lazy list items: always yields null.
internal class DefaultItemKey : (Any?) -> Nothing? {
    /**
     * A null key or content type makes the lazy list use its default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
