/*
 * Renders one active invite row in a lazy list and hands InviteCard the Active bucket with copy,
 * share, regenerate and pass-through callbacks. The row is picked from items by index. Clipboard
 * and share actions use ctx and the invite. Regenerate runs on the caller's scope and writes the
 * shared loading, error and invites states.
 */
package com.melrazo.app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.ActiveInviteItem(
  items: List<InviteRow>,
  store: ChatStore,
  ctx: Context,
  shareSubject: String,
  shareChooser: String,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  invites: MutableState<List<InviteRow>>,
  error: MutableState<String?>,
  index: Int,
  onTextContact: () -> Unit,
  onRevoke: () -> Unit,
) {
  // This throws if index is outside items, so the lazy list's item count must match this list.
  val invite = items[index]
  val shareBody = stringResource(
    R.string.invites_share_body,
    "@" + store.myHandle,
    inviteLink(invite.code, store.myHandle),
  )
  // Each callback is remembered against the values it captures, so a new lambda is built only when
  // one of those values changes.
  val onCopy: () -> Unit = remember(ctx, invite) {
    {
      val clipboard = ctx.getSystemService(ClipboardManager::class.java)
      // If getSystemService returns null, the copy does nothing.
      clipboard?.setPrimaryClip(ClipData.newPlainText("invite", invite.code))
    }
  }
  val onCopyLink: () -> Unit = remember(ctx, invite, store) {
    {
      val clipboard = ctx.getSystemService(ClipboardManager::class.java)
      clipboard?.setPrimaryClip(ClipData.newPlainText("invite", inviteLink(invite.code, store.myHandle)))
    }
  }
  val onShare: () -> Unit = remember(ctx, shareBody, shareSubject, shareChooser) {
    {
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        putExtra(Intent.EXTRA_TEXT, shareBody)
      }
      // The subject extra is set only here; onShareText sends just the body.
      ctx.startActivity(Intent.createChooser(intent, shareChooser))
    }
  }
  val onShareText: () -> Unit = remember(ctx, shareBody, shareChooser) {
    {
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareBody)
      }
      ctx.startActivity(Intent.createChooser(intent, shareChooser))
    }
  }
  val onRegenerate: () -> Unit = remember(scope, invite) {
    {
      scope.launch {
        // Loading is raised and the old error cleared before the call. The finally block resets
        // loading whether the call returns or throws. On failure, invites keeps its old list and
        // error takes the exception message.
        loading.value = true
        error.value = null
        try {
          invites.value = regenerateInvite(invite)
        } catch (e: Exception) {
          error.value = e.message
        } finally {
          loading.value = false
        }
      }
    }
  }
  InviteCard(
    row = invite,
    bucket = Bucket.Active,
    onCopyCode = onCopy,
    onCopyLink = onCopyLink,
    onShare = onShare,
    onTextContact = onTextContact,
    onRevoke = onRevoke,
    onRegenerate = onRegenerate,
  )
}
