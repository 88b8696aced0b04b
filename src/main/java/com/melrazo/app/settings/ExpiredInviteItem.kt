/*
 * Renders one expired invite row from items by index and offers only the copy-code and copy-link
 * actions. Share, text-contact and revoke are passed to InviteCard as null with the Expired
 * bucket, and no regenerate callback is given. Copies go to the system clipboard and do nothing if
 * that service is unavailable.
 */
package com.melrazo.app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

@Composable
fun LazyItemScope.ExpiredInviteItem(
  items: List<InviteRow>,
  ctx: Context,
  store: ChatStore,
  index: Int,
) {
  val invite = items[index]
  val onCopy: () -> Unit = remember(ctx, invite) {
    {
      val clipboard = ctx.getSystemService(ClipboardManager::class.java)
      clipboard?.setPrimaryClip(ClipData.newPlainText("invite", invite.code))
    }
  }
  val onCopyLink: () -> Unit = remember(ctx, invite, store) {
    {
      val clipboard = ctx.getSystemService(ClipboardManager::class.java)
      clipboard?.setPrimaryClip(ClipData.newPlainText("invite", inviteLink(invite.code, store.myHandle)))
    }
  }
  InviteCard(
    row = invite,
    bucket = Bucket.Expired,
    onCopyCode = onCopy,
    onCopyLink = onCopyLink,
    onShare = null,
    onTextContact = null,
    onRevoke = null,
  )
}
