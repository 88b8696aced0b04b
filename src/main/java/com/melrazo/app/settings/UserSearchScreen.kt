package com.melrazo.app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.MemberSearchResult
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultIconButton
import com.melrazo.app.ui.theme.vaultCard
import com.melrazo.app.ui.theme.vaultTextFieldColors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The member's connection state as the row shows it. A request sent or accepted from this screen
 * wins over the state the search returned, which is "none" when the search gave none.
 */
internal fun effectiveState(
    member: MemberSearchResult,
    requestedOverride: SnapshotStateMap<String, String>,
): String = requestedOverride[member.handle.lowercase(Locale.ROOT)] ?: member.state ?: "none"

/** Requests a connection, or accepts theirs when they asked first; the banner says which. */
internal class ConnectAction(
    private val busyHandles: SnapshotStateMap<String, Boolean>,
    private val handleKey: String,
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val member: MemberSearchResult,
    private val requestedOverride: SnapshotStateMap<String, String>,
    private val banner: MutableState<String?>,
    private val bannerSeq: MutableIntState,
    private val error: MutableState<String?>,
    private val errorFromSearch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // One request at a time per member: a second tap while one is in flight does nothing.
        if (busyHandles[handleKey] == true) return
        busyHandles[handleKey] = true
        error.value = null
        scope.launch {
            try {
                if (effectiveState(member, requestedOverride) == "pending_in") {
                    store.acceptConnectionFromHandle(member.handle)
                    requestedOverride[handleKey] = "connected"
                    banner.value =
                        ConnectionCopy.connectedWithPrefix + "@" + member.handle + ConnectionCopy.connectedWithSuffix
                } else {
                    store.requestConnection(member.handle)
                    requestedOverride[handleKey] = "pending_out"
                    banner.value = ConnectionCopy.connectSentPrefix + member.handle + ConnectionCopy.connectSentSuffix
                }
                // A new sequence number restarts the banner's 4 s timer, even for the same text.
                bannerSeq.intValue += 1
            } catch (e: Throwable) {
                // The error is the request's, not the search's, so a later good search leaves it.
                errorFromSearch.value = false
                error.value = uiMessage(e, ConnectionCopy.connectFailed)
            } finally {
                busyHandles[handleKey] = false
            }
        }
    }
}

/** Opens the chat with [member], for a row the member is already connected to. */
internal class OpenChatAction(
    private val onOpenChat: (MemberSearchResult) -> Unit,
    private val member: MemberSearchResult,
) : () -> Unit {
    override fun invoke() = onOpenChat(member)
}

/**
 * One search result: the member's @[handle] and what can be done given their [state]. A connected
 * member's row opens the chat through [onOpen] (null otherwise); a pending request of mine shows
 * "Requested"; anyone else gets Connect, or Accept when they asked first, which calls [onAction] and
 * is disabled while [busy].
 */
@Composable
internal fun SearchResultRow(
    handle: String,
    state: String,
    busy: Boolean,
    onAction: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val p = LocalVaultPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .vaultCard(p.tokens)
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "@$handle",
            color = p.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        when (state) {
            "connected" -> Text("Open chat", color = p.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            "pending_out" -> Text("Requested", color = p.dimText, fontSize = 12.sp)
            else -> TextButton(onClick = onAction, enabled = !busy) {
                Text(
                    if (state == "pending_in") "Accept" else "Connect",
                    color = p.gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Finds members by @handle prefix, from three characters on, and asks to connect or accepts their
 * request. [onBack] leaves the screen; [onOpenChat] opens the chat with a connected member's handle.
 */
@Composable
fun UserSearchScreen(chat: ChatStore, onBack: () -> Unit, onOpenChat: (handle: String) -> Unit) {
    val p = LocalVaultPalette.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<MemberSearchResult>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    val requestedOverride = remember { mutableStateMapOf<String, String>() }
    val busyHandles = remember { mutableStateMapOf<String, Boolean>() }
    val banner = remember { mutableStateOf<String?>(null) }
    val bannerSeq = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // Whether the error shown is the search's own, which the next good search clears.
    val errorFromSearch = remember { mutableStateOf(false) }
    val handle = ChatStore.normalizedHandle(query.value)

    // Waits for a pause in typing; a new keystroke cancels the pending search.
    LaunchedEffect(handle, retry.intValue) {
        // Old results go at once, so none show under a query they do not match.
        results.value = emptyList()
        if (handle.length < 3) return@LaunchedEffect
        searching.value = true
        delay(300)
        try {
            results.value = chat.searchMembers(handle)
            if (errorFromSearch.value) error.value = null
            errorFromSearch.value = false
        } catch (e: Throwable) {
            error.value = uiMessage(e, ConnectionCopy.searchFailedBody)
            errorFromSearch.value = true
        } finally {
            searching.value = false
        }
    }
    // Keyed on the sequence number, so each new banner gets its full 4 s.
    LaunchedEffect(bannerSeq.intValue) {
        delay(4000)
        banner.value = null
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaultIconButton(onClick = onBack, contentDescription = "Back") { BackIconContent(p) }
            Spacer(Modifier.width(4.dp))
            Text(ConnectionCopy.searchTitle, color = p.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(thickness = 0.5.dp, color = p.border)
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            placeholder = { Text("@handle") },
            singleLine = true,
            colors = vaultTextFieldColors(p.tokens),
            trailingIcon = if (query.value.isEmpty()) null else {
                {
                    TextButton(onClick = { query.value = "" }) {
                        Text(ConnectionCopy.clearSearch, color = p.gold, fontSize = 11.sp)
                    }
                }
            },
        )
        banner.value?.let {
            Text(it, color = p.tokens.success, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        error.value?.let { Text(it, color = p.red, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            val list = results.value
            when {
                // Under three characters no search runs (see the effect above), so ask for more.
                handle.length < 3 -> item { HandlePromptItem(query, p) }
                searching.value -> item {
                    Column {
                        Text(
                            ConnectionCopy.searchingTitle,
                            color = p.primaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                        Text(
                            ConnectionCopy.searchingPrefix + handle + ConnectionCopy.searchingSuffix,
                            color = p.dimText,
                            fontSize = 13.sp,
                        )
                    }
                }
                // Only a failed search takes the list's place; a failed request shows above it.
                errorFromSearch.value -> item {
                    Column {
                        Text(
                            ConnectionCopy.searchFailedTitle,
                            color = p.primaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                        // Bumping retry runs the search again for the same handle.
                        TextButton(onClick = { retry.intValue += 1 }) { Text(ConnectionCopy.retry, color = p.gold) }
                    }
                }
                list.isEmpty() -> item { NoResultsItem(p, query) }
                else -> {
                    item {
                        Text(
                            if (list.size == 1) {
                                ConnectionCopy.resultsFoundOne
                            } else {
                                "${list.size}${ConnectionCopy.resultsFoundSuffix}"
                            },
                            color = p.dimText,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                    val row = SearchResultItem(
                        list,
                        requestedOverride,
                        busyHandles,
                        scope,
                        chat,
                        { onOpenChat(it.handle) },
                        banner,
                        bannerSeq,
                        error,
                        errorFromSearch,
                    )
                    // Keyed on the lowercased handle, the same key the request and busy maps use.
                    items(list.size, key = { list[it].handle.lowercase(Locale.ROOT) }) { row(this, it) }
                }
            }
        }
    }
}
