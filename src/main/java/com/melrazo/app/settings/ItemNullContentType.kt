package com.melrazo.app.settings

// Default content type for list items: none
internal object ItemNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, whatever the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
