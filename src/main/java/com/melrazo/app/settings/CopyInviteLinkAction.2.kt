package com.melrazo.app.settings

import android.content.Context
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

internal class CopyInviteLinkAction(
  private val context: Context,
  private val inv: InviteRow,
  private val store: ChatStore
) : Function0<Unit> {
  override fun invoke() {
    // The handle is read at click time, so the link uses the handle current then.
    copy(context, inviteLink(inv.code, store.getMyHandle()))
  }
}
