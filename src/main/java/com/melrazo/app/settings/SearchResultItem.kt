package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.MemberSearchResult

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.functions.Function4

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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Combine the caller's change flags with comparisons of the item scope and index
        var dirty = changed
        // Bits 1-2 of changed describe lazyItemScope; when the caller leaves them unset, compare
        // here: 4 means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        // Bits 4-5 describe index the same way: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // True when both inputs report unchanged and the composer allows skipping, so the whole
        // item body is skipped.
        val isInvoking = (dirty and 0x93) == 146 && composer.skipping
        if (isInvoking) {
            composer.skipToGroupEnd()
        } else {
            val member = items[index]
            composer.startReplaceGroup(-1081644215)
            // ROOT locale keeps map keys identical for any device locale and handle casing.
            val handleKey = member.handle.lowercase(Locale.ROOT)
            val state = effectiveState(member, requestedOverride)
            val handle = member.handle
            // A missing entry counts as not busy.
            val isBusy = busyHandles[handleKey] == true

            // Remembered connect action, recreated when its inputs change
            composer.startReplaceGroup(-1143261595)
            // Non-short-circuit or makes every changed() call run, so the remembered slots stay in
            // step between compositions.
            val actionChanged = composer.changed(handleKey) or composer.changedInstance(scope) or
                composer.changedInstance(store) or composer.changed(member)
            var rememberedAction = composer.rememberedValue()
            if (actionChanged || rememberedAction === Composer.Empty) {
                rememberedAction = ConnectAction(
                    busyHandles, handleKey, scope, store, member, requestedOverride,
                    bannerState, bannerSeqState, errorState, errorFromSearchState
                )
                composer.updateRememberedValue(rememberedAction)
            }
            val onAction = rememberedAction as () -> Unit
            composer.endReplaceGroup()

            // Only connected members get an open-chat action
            composer.startReplaceGroup(-1143179812)
            val onOpen: (() -> Unit)?
            if (state == "connected") {
                composer.startReplaceGroup(-1143178893)
                val openChanged = composer.changed(onOpenChat) or composer.changed(member)
                var rememberedOpen = composer.rememberedValue()
                if (openChanged || rememberedOpen === Composer.Empty) {
                    rememberedOpen = OpenChatAction(onOpenChat, member)
                    composer.updateRememberedValue(rememberedOpen)
                }
                onOpen = rememberedOpen as () -> Unit
                composer.endReplaceGroup()
            } else {
                onOpen = null
            }
            composer.endReplaceGroup()

            // The row shows the handle as given; only the map lookups use the lowercased key.
            SearchResultRow(handle, state, isBusy, onAction, onOpen, composer, 0)
            composer.endReplaceGroup()
        }
    }
}
