/*
 * Maps a list index to its invite's content type via the given function.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.InviteRow

class ActiveItemContentType(
  private val contentType: (InviteRow) -> Any?,
  private val items: List<InviteRow>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
