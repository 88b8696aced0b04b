/*
 * Renders one row of a member search list. The composable looks up the member at the given index
 * and derives its displayed state and busy flag from shared snapshot maps keyed by the lowercased
 * handle. It then passes these, with remembered action objects, to SearchResultRow. The override
 * and busy maps and the banner and error states are handed to ConnectAction as the same references
 * the row reads.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.MemberSearchResult

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to state owned by the caller, so each call reads the current values.
 */
class SearchResultItem(
    private val items: List<MemberSearchResult>,
    private val requestedOverride: SnapshotStateMap<String, String>,
    private val busyHandles: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val onOpenChat: (MemberSearchResult) -> Unit,
    private val bannerState: MutableState<String?>,
    private val bannerSeqState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val errorFromSearchState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
            // index must lie within items, or the lookup throws.
            val member = items[index]
            // Locale.ROOT keeps the key independent of device locale, e.g. "Ian" and "IAN" both
            // become "ian".
            val handleKey = member.handle.lowercase(Locale.ROOT)
            val state = effectiveState(member, requestedOverride)
            val handle = member.handle
            // A missing entry counts as not busy, the same as false.
            val isBusy = busyHandles[handleKey] == true

            // Remembered connect action, recreated when its inputs change
            val onAction: () -> Unit = remember(handleKey, scope, store, member) {
                ConnectAction(
                    busyHandles, handleKey, scope, store, member, requestedOverride,
                    bannerState, bannerSeqState, errorState, errorFromSearchState
                )
            }

            // Only connected members get an open-chat action
            val onOpen: (() -> Unit)? = if (state == "connected") {
                // Remembered per callback and member so recompositions reuse the same action
                // object.
                remember(onOpenChat, member) { OpenChatAction(onOpenChat, member) }
            } else {
                null
            }

            SearchResultRow(handle, state, isBusy, onAction, onOpen)
    }
}
