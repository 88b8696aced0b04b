package com.melrazo.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.melrazo.app.auth.AuthSession
import com.melrazo.app.auth.AuthState
import com.melrazo.app.calls.CallManager
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.crypto.E2ESession
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class VaultApp : Application(), ImageLoaderFactory {

    companion object {
        lateinit var instance: VaultApp
            private set
    }

    val auth: AuthSession by lazy { AuthSession(applicationContext) }
    val chat: ChatStore by lazy { ChatStore(applicationContext) }

    private val appScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main,
    )

    // Serialises chat/call runtime bootstrap work so it is never started twice
    // at the same time.
    private val chatRuntimeMutex = kotlinx.coroutines.sync.Mutex()
    private val callRuntimeMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Bring the chat/session runtime online enough to decrypt inbound payloads,
     * but do NOT configure CallManager.
     */
    suspend fun prepareChatRuntime(): Boolean =
        chatRuntimeMutex.withLock {
            if (auth.state.value is AuthState.Loading) {
                auth.bootstrap()
            }

            val signedIn = auth.state.value as? AuthState.SignedIn ?: return@withLock false
            if (chat.myHandle.lowercase() != signedIn.handle.lowercase()) {
                E2ESession.restoreLocalIdentity(signedIn.handle)
                chat.configure(signedIn.handle)
            }
            true
        }

    /**
     * Bring the chat/session runtime online and configure [CallManager] for the
     * signed-in handle. It is heavier than [prepareChatRuntime]: when
     * [refreshContacts] is set it also refreshes contacts and phonebook names.
     */
    suspend fun prepareCallRuntime(refreshContacts: Boolean = true): Boolean {
        val ready = callRuntimeMutex.withLock {
            if (!prepareChatRuntime()) return@withLock false

            val signedIn = auth.state.value as? AuthState.SignedIn ?: return@withLock false
            CallManager.configure(applicationContext, signedIn.handle)
            true
        }
        if (!ready || !refreshContacts) return ready

        // Best-effort refresh of contacts/names once the runtime is configured;
        // failures are ignored.
        runCatching {
            chat.refreshContacts()
            chat.refreshPhonebookNames(applicationContext)
        }
        return true
    }

    override fun onCreate() {
        io.sentry.android.core.performance.AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        instance = this
        // Make sure the notification channel exists before any push arrives.
        com.melrazo.app.push.VaultMessagingService.ensureChannel(applicationContext)
        // Register with the system Telecom service.
        com.melrazo.app.calls.TelecomBridge.ensureRegistered(applicationContext)

        // Resume the chat runtime when the process returns to the foreground,
        // and pause it again when it leaves.
        androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : androidx.lifecycle.DefaultLifecycleObserver {
                override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
                    if (chat.myHandle.isNotEmpty()) {
                        chat.onAppForeground()
                        // Also refresh the E2E session config.
                        appScope.launch {
                            E2ESession.refreshConfig()
                        }
                    }
                }

                override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
                    chat.onAppBackground()
                }
            },
        )
        io.sentry.android.core.performance.AppStartMetrics.onApplicationPostCreate(this)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .build()
}
