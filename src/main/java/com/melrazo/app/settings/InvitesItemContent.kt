/*
 * Draws one invite card for a lazy-list slot. It takes the InviteRow at the given index and builds
 * a share message from the user's handle and invite link. It then passes the card remembered copy
 * and share callbacks. The list, store, context and share strings are fixed at construction, so
 * invoke needs only an index.
 */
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
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass an index
        // below items.size.
        val item: InviteRow = items[index]
        // This text is resolved on every composition. The text-contact callback below is keyed on
        // it, so a handle change rebuilds that callback.
        val shareBody = stringResource(
            id = R.string.invites_share_body,
            "@${store.myHandle}",
            inviteLink(item.code, store.myHandle),
        )
        // Each card gets its own bucket. Callbacks are remembered and rebuilt only when their
        // keyed inputs change.
        InviteCard(
            row = item,
            bucket = bucket(item),
            onCopyCode = remember(ctx, item) {
                { copy(ctx, item.code) }
            },
            onCopyLink = remember(ctx, item, store) {
                { copy(ctx, inviteLink(item.code, store.myHandle)) }
            },
            onShare = remember(ctx, item, store) {
                { share(ctx, inviteLink(item.code, store.myHandle), shareSubject, shareChooser) }
            },
            onTextContact = remember(ctx, shareBody, shareSubject, shareChooser) {
                { share(ctx, shareBody, shareSubject, shareChooser) }
            },
            onRevoke = null,
        )
    }
}
