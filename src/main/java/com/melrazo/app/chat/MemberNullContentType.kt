package com.melrazo.app.chat

// Default content type for the member list items: every item yields null.
object MemberNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so any member row may be reused for another.
     */
    override fun invoke(it: Any?): Nothing? = null
}
