/*
 * Bundles the search screen's states, maps, coroutine scope, store and callbacks into an object
 * that can be used as LazyListScope content. Calling it forwards all of them, with the receiving
 * list scope, to userSearchListContent.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.ui.theme.VaultPalette

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing the function type lets an instance be passed directly as list content. It keeps
 * references to the state objects, so each call sees their current values.
 */
internal class UserSearchListContent(
    private val queryState: MutableState<String>,
    private val resultsState: MutableState<*>,
    private val loadingState: MutableState<*>,
    private val errorState: MutableState<*>,
    private val palette: VaultPalette,
    private val selectedState: MutableState<*>,
    private val resultsByHandle: SnapshotStateMap<*, *>,
    private val pendingByHandle: SnapshotStateMap<*, *>,
    private val scope: CoroutineScope,
    private val chatStore: ChatStore,
    private val onSelect: Function1<*, *>,
    private val refreshState: MutableState<*>,
    private val selectedIndexState: MutableIntState,
    private val menuState: MutableState<*>
) : (LazyListScope) -> Unit {
    /**
     * Arguments go in constructor order, with listScope appended last.
     */
    override fun invoke(listScope: LazyListScope) {
        userSearchListContent(queryState, resultsState, loadingState, errorState,
            palette, selectedState, resultsByHandle, pendingByHandle, scope, chatStore,
            onSelect, refreshState, selectedIndexState, menuState, listScope)
    }
}
