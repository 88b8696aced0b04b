/*
 * A content-type function that ignores its item and always returns null.
 */
package com.melrazo.app.settings

public object NullContentTypeFirst : (Any?) -> Nothing? {
  public override fun invoke(item: Any?): Nothing? = null
}
