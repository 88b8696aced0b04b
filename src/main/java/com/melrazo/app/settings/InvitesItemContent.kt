package com.melrazo.app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.melrazo.app.R
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.InviteRow

class InvitesItemContent(
    private val items: List<InviteRow>,
    private val store: ChatStore,
    private val ctx: Context,
    private val shareSubject: String,
    private val shareChooser: String,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be valid for items, or the list lookup throws.
        val item: InviteRow = items[index]
        // Share text is resolved on each composition from the current handle, prefixed with "@".
        val share = stringResource(
            id = R.string.invites_share_body,
            "@${store.myHandle}",
            inviteLink(item.code, store.myHandle),
        )
        // Every card gets status Used with null days and used. Callbacks are remembered and
        // rebuilt only when their keyed inputs change.
        InviteCard(
            invite = item,
            status = Bucket.Used,
            onCopy = remember(ctx, item) {
                { ctx.copy(item.code, "Invite code") }
            },
            onShareLink = remember(ctx, item, store) {
                { ctx.share(item, inviteMagicLink(item.code, store.myHandle)) }
            },
            onShareCode = remember(ctx, share, shareSubject, shareChooser) {
                { ctx.shareInviteCode(share, shareSubject, shareChooser) }
            },
            days = null,
            used = null,
        )
    }
}
