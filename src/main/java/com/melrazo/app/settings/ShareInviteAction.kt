/*
 * Zero-argument callback that, when invoked, passes the held body, subject and chooser strings to
 * share.
 */
package com.melrazo.app.settings

import android.content.Context

internal class ShareInviteAction(
  private val context: Context,
  private val shareBody: String,
  private val shareSubject: String,
  private val shareChooser: String
) : () -> Unit {
  override fun invoke() {
    share(context, shareBody, shareSubject, shareChooser)
  }
}
