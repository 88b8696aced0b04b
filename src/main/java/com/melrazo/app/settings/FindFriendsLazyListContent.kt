/*
 * Packages everything needed to build the find-friends lazy list into a callable object, so it can
 * be passed where a LazyListScope builder lambda is expected. Invoking it forwards every captured
 * value unchanged to buildFindFriendsList along with the receiving list scope.
 */
package com.melrazo.app.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.HandleMatchRow
import com.melrazo.app.ui.theme.VaultPalette

import kotlinx.coroutines.CoroutineScope

/**
 * The state maps and MutableState values are shared references, so any writes made through them
 * are visible to the caller that supplied them.
 */
internal class FindFriendsLazyListContent(
    private val onVault: List<HandleMatchRow>,
    private val phoneMatches: List<HandleMatchRow>,
    private val pendingRequests: List<HandleMatchRow>,
    private val requestedHandles: SnapshotStateMap<String, Boolean>,
    private val acceptingHandles: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val onOpenChat: (String) -> Unit,
    private val errorState: MutableState<String?>,
    private val acceptedHandles: SnapshotStateMap<String, Boolean>,
    private val showContacts: MutableState<Boolean>,
    private val palette: VaultPalette,
    private val searchExpanded: MutableState<Boolean>,
    private val sentHandles: SnapshotStateMap<String, Boolean>,
) : ((LazyListScope) -> Unit) {
    override fun invoke(listScope: LazyListScope) {
        // Passes the list scope last, positionally, after the named arguments.
        buildFindFriendsList(onVault=onVault, phoneMatches=phoneMatches, pendingRequests=pendingRequests, requestedHandles=requestedHandles, acceptingHandles=acceptingHandles
, scope=scope, store=store, onOpenChat=onOpenChat, errorState=errorState, acceptedHandles=acceptedHandles, showContacts=showContacts, palette=palette, searchExpanded=searchExpanded, sentHandles=sentHandles, listScope)
    }
}
