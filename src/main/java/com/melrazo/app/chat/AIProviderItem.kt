/*
 * Renders one provider row, chosen by index. It resolves the row and decides from the current
 * credits whether the row is locked. It then picks that provider's recent chat sessions and passes
 * them to AIProviderSection with remembered click callbacks, followed by a thin divider. The
 * credits and webview MutableStates are handed to the action builders.
 */
package com.melrazo.app.chat

import android.content.Context
import android.net.Uri
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AIProviderItem(
    private val items: List<AIProviderRow>,
    private val chat: ChatStore,
    private val onBuyCredits: () -> Unit,
    private val onOpenAI: (String, String, String?) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val palette: VaultPalette,
    private val creditsRemaining: MutableState<Int?>,
    private val webview: MutableState<Pair<String, Uri>?>
) {
    @Composable
    operator fun invoke(index: Int) {
        // Throws if index is outside items, so the caller must pass an index taken from this same
        // list.
        val p = items[index]

        // Reading creditsRemaining.value here subscribes this composable, so a change in credits
        // recomposes it and can flip locked.
        val locked = !isReachable(creditsRemaining.value, p)
        // An archived value of null counts as live. Sessions are ordered by last_message_at, else
        // created_at, newest first, and at most five are kept: seven matching sessions give the
        // five latest.
        val sessions = chat.aiSessions
            .filter { it.provider_handle == p.handle && it.archived != true }
            .sortedByDescending { it.last_message_at ?: it.created_at }
            .take(5)

        // Each callback is remembered against the inputs it closes over.
        val onProviderClick = remember(locked, onBuyCredits, sessions, onOpenAI, p) {
            providerOpenAction(locked, onBuyCredits, sessions, onOpenAI, p)
        }
        val openSite = remember(p, context) {
            providerWebViewAction(p, context, webview)
        }
        val startOver = remember(context, onBuyCredits, scope, chat, onOpenAI, p) {
            providerSessionAction(p, context, onBuyCredits, scope, webview, creditsRemaining, chat, onOpenAI)
        }
        val openSession = remember(locked, onBuyCredits, onOpenAI, p) {
            providerSessionSelect(locked, onBuyCredits, onOpenAI, p)
        }
        // Archiving is launched in scope and not awaited, so the callback returns before the store
        // changes.
        val archiveSession = remember<(String) -> Unit>(scope, chat) {
            { sessionId -> scope.launch { chat.archiveAiSession(sessionId) } }
        }

        AIProviderSection(
            p = p,
            sessions = sessions,
            locked = locked,
            onBuyCredits = onBuyCredits,
            onProviderClick = onProviderClick,
            openSite = openSite,
            startOver = startOver,
            openSession = openSession,
            archiveSession = archiveSession
        )
        HorizontalDivider(thickness = 0.5.dp, color = palette.border)
    }
}
