/*
 * Zero-argument callback that, when invoked, passes the revoked row's code to copy with the held
 * context.
 */
package com.melrazo.app.settings

import android.content.Context
import com.melrazo.app.chat.InviteRow

internal class CopyRevokedInviteCodeAction(
  private val context: Context,
  private val inv: InviteRow
) : () -> Unit {
  override fun invoke() {
    copy(context, inv.code)
  }
}
