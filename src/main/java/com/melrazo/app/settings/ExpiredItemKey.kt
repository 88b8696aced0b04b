/*
 * Maps a list index to its invite's key via the given function.
 */
package com.melrazo.app.settings

import com.melrazo.app.chat.InviteRow

class ExpiredItemKey(
  private val key: (InviteRow) -> Any,
  private val items: List<InviteRow>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
