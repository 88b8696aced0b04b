package com.melrazo.app.settings

/** Default content type for lazy list items: every item gets `null`. */
object NoItemKey : (Any?) -> Nothing?  {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
