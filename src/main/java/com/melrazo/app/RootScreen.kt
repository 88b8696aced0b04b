/*
 * Chooses what the app shows from the auth session's state flow: a splash while loading, the
 * sign-in screen when signed out, and the tabbed chat UI with an optional call overlay when signed
 * in. Entering each state runs one-time effects tied to it. These bootstrap auth, tear down call
 * and chat state on sign-out, or, on sign-in, prepare the call runtime before key setup, push
 * token upload, chat refreshes and tagging crash reports. Call visibility is read straight from
 * CallManager, and a remembered call id records which call the user minimized.
 */
package com.melrazo.app

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrazo.app.auth.AuthState
import com.melrazo.app.auth.AuthSession
import com.melrazo.app.auth.SignInScreen
import com.melrazo.app.calls.CallManager
import com.melrazo.app.calls.CallState
import com.melrazo.app.calls.InCallScreen
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.chat.MainTabsScreen
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.push.PushTokenRegistry
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.VaultButton
import com.melrazo.app.ui.theme.VaultTheme
import com.melrazo.app.ui.theme.vaultBackdrop
import io.sentry.Sentry
import io.sentry.protocol.User
import kotlinx.coroutines.launch

@Composable
internal fun RootScreen(auth: AuthSession, chat: ChatStore) {
    val palette = LocalVaultPalette.current
    val authState by auth.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher is registered on every composition so the sign-in effect below can launch it
    // later. A granted result refreshes phonebook names on the composition scope, and a denial
    // does nothing.
    val contactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scope.launch { chat.refreshPhonebookNames(ctx.applicationContext) }
    }
    // Keyed on Unit, so it runs once each time the root enters composition. The Loading check
    // stops it from bootstrapping again after the state has moved on.
    LaunchedEffect(Unit) {
        if (auth.state.value is AuthState.Loading) auth.bootstrap()
    }
    when (val s = authState) {
        is AuthState.Loading -> Box(
            modifier = Modifier.fillMaxSize().vaultBackdrop(palette.tokens),
            contentAlignment = Alignment.Center,
        ) {
            Text("VAULT", color = palette.gold, fontSize = 36.sp, fontWeight = FontWeight.Black)
        }
        is AuthState.SignedOut -> {
            // Runs each time the SignedOut branch enters composition, such as right after leaving
            // SignedIn.
            LaunchedEffect(Unit) {
                // Hang up before resetting the chat state.
                CallManager.resetForSignedOut()
                chat.reset()
                // Drop the Sentry identity with the account that owned it,
                // so crash reports stop carrying this person's handle.
                Sentry.configureScope { scope -> scope.user = null }
            }
            SignInScreen(auth)
        }
        is AuthState.SignedIn -> {
            val handle = s.handle
            // Call runtime first, then the network side effects.
            LaunchedEffect(handle) {
                val app = ctx.applicationContext as VaultApp
                // If preparation fails, nothing below runs: no key setup, no token upload, no
                // Sentry identity and no refreshes.
                if (!app.prepareCallRuntime(false)) return@LaunchedEffect
                launch {
                    E2ESession.ensureDeviceIdentity(s.handle)
                    PushTokenRegistry.cachedToken(ctx.applicationContext)?.let {
                        PushTokenRegistry.uploadIfPossible(ctx.applicationContext, it, s.handle)
                    }
                }
                // Crash reports attach to the stable UUID and the @handle.
                Sentry.configureScope { scope ->
                    scope.user = User().apply {
                        id = s.userId
                        username = s.handle
                    }
                }
                launch {
                    chat.refreshAll()
                    // The permission check runs only after refreshAll returns, because both sit in
                    // the same child coroutine.
                    if (ContextCompat.checkSelfPermission(
                            ctx, android.Manifest.permission.READ_CONTACTS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        contactsPermission.launch(android.Manifest.permission.READ_CONTACTS)
                    }
                }
                // Fetched on its own so it doesn't wait on the refresh above.
                launch { chat.refreshMyRole(s.userId) }
            }
            MainTabsScreen(chat)
            // The call screen is drawn over the tabs for any non-Idle call state, unless that call was minimized.
            var minimizedCall by remember { mutableStateOf<String?>(null) }
            // Minimizing call "a" stores "a", which hides its screen; a later call "b" no longer
            // matches the stored id, so its screen appears without any user action.
            if (CallManager.state != CallState.Idle && minimizedCall != CallManager.callId) {
                VaultTheme(darkTheme = true) { InCallScreen(onMinimize = { minimizedCall = CallManager.callId }, chat = chat) }
            } else if (CallManager.state != CallState.Idle) {
                // Clearing the stored id makes the condition above true again, so the call screen
                // comes back over the tabs.
                VaultButton("RETURN TO CALL", onClick = { minimizedCall = null })
            }
        }
    }
}
