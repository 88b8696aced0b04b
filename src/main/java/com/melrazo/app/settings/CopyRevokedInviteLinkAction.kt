/*
 * Zero-argument callback that copies the link built by inviteLink from the row's code and
 * store.myHandle. store.myHandle is read on each call, not when the callback is built.
 */
package com.melrazo.app.settings

import android.content.Context
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

internal class CopyRevokedInviteLinkAction(
  private val context: Context,
  private val inv: InviteRow,
  private val store: ChatStore
) : () -> Unit {
  override fun invoke() {
    copy(context, inviteLink(inv.code, store.myHandle))
  }
}
