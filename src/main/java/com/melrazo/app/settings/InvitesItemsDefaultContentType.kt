/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.melrazo.app.settings

object InvitesItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
