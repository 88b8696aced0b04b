package com.melrazo.app.chat

/**
 * Default (null-returning) item-key lambda for the chat LazyColumn, kept as a single shared object.
 */
internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
