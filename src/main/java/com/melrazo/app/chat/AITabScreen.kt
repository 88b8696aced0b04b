package com.melrazo.app.chat

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melrazo.app.R
import com.melrazo.app.net.uiMessage
import com.melrazo.app.ui.theme.LocalVaultPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AI tab: the providers by section (reachable ones first), each with its newest sessions.
 * A provider's site opens in an in-app WebView that stays on the site's origin. [onOpenChat] opens
 * an AI chat by provider handle or session conversation, with the provider's name and icon;
 * [onOpenCredits] opens the credits page for a locked provider.
 */
@Composable
fun AITabScreen(chat: ChatStore, onOpenChat: (String, String, String?) -> Unit, onOpenCredits: () -> Unit) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val creditsRemaining = remember { mutableStateOf<Int?>(null) }
    // The site shown in place of the list (title and address); null shows the list.
    val webview = remember { mutableStateOf<Pair<String, Uri>?>(null) }
    var sections by remember { mutableStateOf<List<AISectionRow>>(emptyList()) }
    var providers by remember { mutableStateOf<List<AIProviderRow>>(emptyList()) }

    // Each read fails on its own and keeps what was there. Keyed on the handle, so a tab opened
    // before the signed-in runtime is configured reads again once it is.
    LaunchedEffect(chat.myHandle) {
        runCatching { creditsRemaining.value = loadMyCredits() }
        runCatching { providers = loadAiProviders() }
        runCatching { sections = loadAiSections() }
        runCatching { chat.refreshAiSessions() }
    }

    webview.value?.let { (title, uri) ->
        ProviderWebView(title, uri, onClose = { webview.value = null })
        return
    }

    val order = SortOrderComparator(ReachableFirstComparator(creditsRemaining))
    LazyColumn(Modifier.fillMaxSize()) {
        for (section in sections.sortedBy { it.sort_order ?: 999 }) {
            // A provider with no category belongs to the chat section.
            val items = providers.filter { (it.category ?: "chat") == section.key }.sortedWith(order)
            if (items.isEmpty() && section.show_when_empty != true) continue
            item(key = "section:${section.key}") {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)) {
                    Text(
                        section.title.uppercase(),
                        color = palette.gold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                    )
                    section.blurb?.let { Text(it, color = palette.dimText, fontSize = 12.sp) }
                }
            }
            val row = AIProviderItem(
                items,
                chat,
                onOpenCredits,
                onOpenChat,
                context,
                scope,
                palette,
                creditsRemaining,
                webview,
            )
            items(items.size, key = { "${section.key}:${items[it].handle}" }) { row(it) }
        }
    }
}

/**
 * One provider: its mark, name and description, then its actions (new chat, site) or, when locked,
 * the way to credits, and its sessions, each resumable and archivable. [onProviderClick] is a tap on
 * the provider's row (its newest session), [openSite] opens its site, [startOver] starts a new
 * session, [openSession] resumes one and [archiveSession] archives one by id.
 */
@Composable
internal fun AIProviderSection(
    p: AIProviderRow,
    sessions: List<AISession>,
    locked: Boolean,
    onBuyCredits: () -> Unit,
    onProviderClick: () -> Unit,
    openSite: () -> Unit,
    startOver: () -> Unit,
    openSession: (AISession) -> Unit,
    archiveSession: (String) -> Unit,
) {
    val palette = LocalVaultPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onProviderClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AiProviderIcon(p.handle, p.display_name, Modifier.size(36.dp), p.icon_url)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(p.display_name, color = palette.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                p.description?.let { Text(it, color = palette.dimText, fontSize = 12.sp, maxLines = 2) }
            }
            if (locked) {
                Icon(painterResource(R.drawable.lucide_lock), "Locked", Modifier.size(16.dp), tint = palette.dimText)
            }
        }
        Row {
            // A locked provider offers credits in place of a new chat; its site stays open to it.
            if (locked) {
                TextButton(onClick = onBuyCredits) { Text("Buy credits", color = palette.gold) }
            } else {
                TextButton(onClick = startOver) { Text("New chat", color = palette.gold) }
            }
            if (p.external_url != null) {
                TextButton(onClick = openSite) { Text("Open site", color = palette.gold) }
            }
        }
        sessions.forEach { s ->
            Row(
                Modifier.fillMaxWidth().clickable { openSession(s) }.padding(start = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An untitled session is named by the day of its last message, or of its start.
                Text(
                    s.title ?: "Chat of ${(s.last_message_at ?: s.created_at).take(10)}",
                    Modifier.weight(1f),
                    color = palette.primaryText,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
                TextButton(onClick = { archiveSession(s.id) }) {
                    Text("Archive", color = palette.dimText, fontSize = 12.sp)
                }
            }
        }
    }
}

/** A reachable provider opens its newest session, or a chat with it when it has none. */
internal fun providerOpenAction(
    locked: Boolean,
    onBuyCredits: () -> Unit,
    sessions: List<AISession>,
    onOpenAI: (String, String, String?) -> Unit,
    p: AIProviderRow,
): () -> Unit = {
    if (locked) {
        onBuyCredits()
    } else {
        onOpenAI(sessions.firstOrNull()?.conversation_id ?: p.handle, p.display_name, p.icon_url)
    }
}

/** Opens the provider's site in the in-app WebView; only an https address is opened. */
internal fun providerWebViewAction(
    p: AIProviderRow,
    context: Context,
    webview: MutableState<Pair<String, Uri>?>,
): () -> Unit = {
    val uri = p.external_url?.let { Uri.parse(it) }
    if (uri?.scheme == "https") {
        webview.value = p.display_name to uri
    } else {
        Toast.makeText(context, "${p.display_name} has no site to open", Toast.LENGTH_SHORT).show()
    }
}

/** Starts a new session and opens it; reachability is checked against the balance at the tap. */
internal fun providerSessionAction(
    p: AIProviderRow,
    context: Context,
    onBuyCredits: () -> Unit,
    scope: CoroutineScope,
    webview: MutableState<Pair<String, Uri>?>,
    creditsRemaining: MutableState<Int?>,
    chat: ChatStore,
    onOpenAI: (String, String, String?) -> Unit,
): () -> Unit = {
    if (!isReachable(creditsRemaining.value, p)) {
        onBuyCredits()
    } else {
        scope.launch {
            runCatching { chat.startAiSession(p.handle) }
                .onSuccess { onOpenAI(it.conversation_id, p.display_name, p.icon_url) }
                .onFailure {
                    Toast.makeText(context, uiMessage(it, "Couldn't start a new chat"), Toast.LENGTH_LONG).show()
                }
        }
    }
}

/** Opens one session of the provider, or credits when the provider is locked. */
internal fun providerSessionSelect(
    locked: Boolean,
    onBuyCredits: () -> Unit,
    onOpenAI: (String, String, String?) -> Unit,
    p: AIProviderRow,
): (AISession) -> Unit = { s ->
    if (locked) onBuyCredits() else onOpenAI(s.conversation_id, p.display_name, p.icon_url)
}

/** A free provider is always reachable; any other needs a positive balance. */
internal fun isReachable(credits: Int?, p: AIProviderRow): Boolean = p.is_free == true || (credits ?: 0) > 0

/** Same scheme, host and port (a missing port is the scheme's default). */
internal fun isInitialOrigin(initial: Uri, url: Uri): Boolean {
    fun port(u: Uri) = if (u.port != -1) {
        u.port
    } else {
        when (u.scheme?.lowercase()) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }
    return initial.scheme.equals(url.scheme, ignoreCase = true) &&
        initial.host.equals(url.host, ignoreCase = true) &&
        port(initial) == port(url)
}

/** The provider's site under a top bar with [title]; [onClose] goes back to the tab's list. */
@Composable
private fun ProviderWebView(title: String, uri: Uri, onClose: () -> Unit) {
    val palette = LocalVaultPalette.current
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.lucide_chevron_left), "Back", tint = palette.gold)
            }
            Text(title, color = palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = InitialOriginWebViewClient(uri)
                    loadUrl(uri.toString())
                }
            },
            Modifier.fillMaxSize(),
        )
    }
}
