package com.melrazo.app.settings

/** Default content type for lazy list items: always `null`. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item reports the same null type, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
