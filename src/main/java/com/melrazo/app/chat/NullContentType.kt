package com.melrazo.app.chat

// Default contentType for items(): every row reports a null content type.
private object NullContentType : (AIProviderRow) -> Nothing? {
    /**
     * All rows share the null type, so no row is distinguished from another.
     */
    override fun invoke(row: AIProviderRow) = null
}
