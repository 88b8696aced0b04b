package com.melrazo.app.settings

/** Default content type for lazy list items: always `null`. */
object NullContentType : Function1<Any?, Void?> {
    /**
     * Every item reports the same null type, whatever its value.
     */
    override operator fun invoke(p1: Any?): Void? = null
}
