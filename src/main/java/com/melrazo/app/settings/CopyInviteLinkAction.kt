/*
 * Holds two click handlers for copying invite links. The first sets a busy flag and copies the
 * shared invite URL. When the count it was built with is non-zero, it also clears every checked
 * contact in the selection map, shows the copied toast and posts a summary banner; a `finally`
 * always resets the busy flag. The second builds a single card's link from its code and the
 * store's handle when clicked.
 */
package com.melrazo.app.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

import kotlinx.coroutines.CoroutineScope

/**
 * Copies the invite link to the clipboard. When contacts are selected, their selection
 * is cleared and a banner reports how many were covered.
 */
internal class CopyInviteLinkAction(
    private val selectedCount: Int,
    private val clipboardManager: ClipboardManager,
    private val inviteUrl: String,
    private val inviteSelected: SnapshotStateMap<String, Boolean>,
    private val inviteSendingState: MutableState<Boolean>,
    private val copiedToastState: MutableState<Boolean>,
    private val inviteBannerState: MutableState<Pair<String, Boolean?>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before any clipboard work; the `finally` below clears it even if `setText` throws,
        // so the flag cannot stay stuck on.
        inviteSendingState.value = true
        try {
            // The branch follows the `selectedCount` given at construction, while the banner
            // number comes from the map itself.
            when (selectedCount) {
                0 -> {
                    clipboardManager.setText(AnnotatedString(inviteUrl))
                    copiedToastState.value = true
                }
                else -> {
                    // The keys are gathered before any are reset, so the count below reflects the
                    // selection as it stood before clearing.
                    val selected: Set<String> =
                        inviteSelected.entries
                            .filter { it.value }
                            .map { it.key }
                            .toSet()
                    clipboardManager.setText(AnnotatedString(inviteUrl))
                    for (e164 in selected) {
                        inviteSelected[e164] = false
                    }
                    copiedToastState.value = true
                    val count = selected.size
                    // For example, one selected contact gives "…for 1 selected contact." and three
                    // give "…for 3 selected contacts."
                    inviteBannerState.value =
                        Pair("Copied invite link for $count selected contact${if (count == 1) "" else "s"}.", false)
                }
            }
        } finally {
            inviteSendingState.value = false
        }
    }
}

/** Copies one invite card's link, with the handle current at click time. */
internal class CopyInviteCardLinkAction(
  private val context: Context,
  private val inv: InviteRow,
  private val store: ChatStore
) : () -> Unit {
  override fun invoke() {
    copy(context, inviteLink(inv.code, store.myHandle))
  }
}
