/*
 * Bundles all invites-screen state into one object that acts as a (LazyListScope) -> Unit, so the
 * list content can be passed wherever a list builder is expected. Invoking it forwards the four
 * row lists, the coroutine scope, the store, the share strings and every MutableState unchanged to
 * invitesScreenLambda, together with the receiving list scope. The state objects are held by
 * reference, so any writes made through them are seen by whoever owns them.
 */
package com.melrazo.app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope

// Builds the content of the invites list from the captured screen state.
internal class InvitesLazyListContent(
    private val active: List<InviteRow>,
    private val pending: List<InviteRow>,
    private val expired: List<InviteRow>,
    private val revoked: List<InviteRow>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val invites: MutableState<List<InviteRow>>,
    private val error: MutableState<String>,
    private val palette: VaultPalette,
    private val openPending: MutableState<Boolean>,
    private val context: Context,
    private val shareBody: String,
    private val shareSubject: String,
    private val openExpired: MutableState<Boolean>,
    private val openRevoked: MutableState<Boolean>,
    private val openInvites: MutableState<Boolean?>
) : (LazyListScope) -> Unit {
  /**
   * Arguments are positional and must follow invitesScreenLambda's parameter order, with listScope
   * last. Several neighbours share a type (busy and loading, shareBody and shareSubject,
   * openExpired and openRevoked), so a swap would still compile.
   */
  override fun invoke(listScope: LazyListScope): Unit = invitesScreenLambda(active,
      pending, expired, revoked, scope, store, busy, loading, invites, error,
      palette, openPending, context, shareBody, shareSubject, openExpired,
      openRevoked, openInvites, listScope)
}
