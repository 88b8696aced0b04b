/*
 * Shows the call screen over the lock screen for a pushed call invite. It sets the window to show
 * when locked and wake the display, then starts call runtime preparation in a coroutine. It passes
 * the invite extras from the intent to CallManager and finally renders InCallScreen. The coroutine
 * is not awaited, so handlePushedInvite can run before preparation finishes.
 */
package com.melrazo.app.calls

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.melrazo.app.VaultApp
import com.melrazo.app.ui.theme.VaultTheme
import kotlinx.coroutines.launch

class IncomingCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods, while older versions fall back to window
        // flags that also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            // The callback is null, so whether the keyguard was actually dismissed is never
            // observed here.
            km?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
        enableEdgeToEdge()
        lifecycleScope.launch {
            VaultApp.instance.prepareCallRuntime(refreshContacts = true)
        }
        val callId = intent.getStringExtra("call_id")
        val from = intent.getStringExtra("from")
        val offerSdp = intent.getStringExtra("offer_sdp")
        // An invite is forwarded only when both call_id and from are non-blank; otherwise the
        // screen still opens without one.
        if (!callId.isNullOrBlank() && !from.isNullOrBlank()) {
            // Missing extras get defaults: scope becomes direct, media becomes audio, the offer
            // becomes an empty string and e2ee_cap becomes false.
            val scope = intent.getStringExtra("call_scope") ?: "direct"
            CallManager.handlePushedInvite(
                callId = callId,
                from = from,
                offerSdp = offerSdp.orEmpty(),
                callScope = scope,
                groupId = intent.getStringExtra("group_id"),
                callTitle = intent.getStringExtra("call_title"),
                mediaKind = intent.getStringExtra("media_kind") ?: "audio",
                callKeyEnv = intent.getStringExtra("call_key_env"),
                e2eeCap = intent.getBooleanExtra("e2ee_cap", false),
            )
        }
        setContent {
            VaultTheme(darkTheme = true) {
                InCallScreen(
                    onFinish = { finish() },
                    chat = VaultApp.instance.chat,
                )
            }
        }
    }
}
