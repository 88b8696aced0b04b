/*
 * A function that ignores its argument and always returns null.
 */
package com.melrazo.app.settings

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
