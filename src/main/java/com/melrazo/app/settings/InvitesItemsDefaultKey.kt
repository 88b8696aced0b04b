/*
 * Key function that ignores its argument and always returns null.
 */
package com.melrazo.app.settings

object InvitesItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
