package com.melrazo.app.chat

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the AI jobs rest on: the site's origin, plain AI sends, and the server's say on a model. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiTabTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    /** A member whose token the app's calls carry; returns the handle. */
    private fun signedIn(): String {
        val handle = "ai_${System.nanoTime() % 1_000_000_000}"
        val user = StubBackend.auth.createUser("$handle@vault.local")
        StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", user.id) })
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(user.id))
        return handle
    }

    @Test fun theProviderWebViewStaysOnItsFirstOrigin() {
        val first = Uri.parse("https://perplexity.example/")
        assertTrue(isInitialOrigin(first, Uri.parse("https://perplexity.example:443/search?q=x")))
        assertFalse(isInitialOrigin(first, Uri.parse("https://elsewhere.example/")))
        assertFalse(isInitialOrigin(first, Uri.parse("https://perplexity.example:8443/")))
    }

    // An AI chat is never sealed, so it goes out before this device's key is published; a person's chat does not.
    @Test fun anAiChatIsSentWithoutADeviceKeyWhileAHumanOneIsNot() = runBlocking {
        signedIn()
        E2ESession.endSignedOutSession()
        assertTrue(E2ESession.refreshConfig() && E2ESession.enabled)
        assertNull(E2ESession.encryptIfEnabled("hi", "ai:perplexity:1"))
        assertTrue(runCatching { E2ESession.encryptIfEnabled("hi", "ann__bob") }.isFailure)
    }

    @Test fun aModelPreferenceIsKeptOnlyWhenTheServerAcceptsIt() = runBlocking {
        val handle = signedIn()
        fun addCredits(n: Int) = StubBackend.tables.insert("credit_buckets", buildJsonObject { put("member_handle", handle); put("source", "signup"); put("remaining", n) })
        addCredits(3)
        val (standard, pro) = loadAiModels("chatgpt")
        val confirmed = mutableStateOf<String?>("chatgpt-standard")
        val selected = mutableStateOf<String?>("chatgpt-pro")
        val busy = mutableStateOf(true)
        // The pro model costs more than the balance: refused, so the selection goes back.
        setModelPref("chatgpt", pro, "chatgpt-standard", confirmed, selected, busy)
        assertEquals("chatgpt-standard" to "chatgpt-standard", confirmed.value to selected.value)
        assertFalse(busy.value)
        addCredits(10)
        setModelPref("chatgpt", pro, "chatgpt-standard", confirmed, selected, busy)
        assertEquals("chatgpt-pro", confirmed.value)
        assertEquals("chatgpt-pro", resolveAiModel("chatgpt"))
        assertEquals("chatgpt-standard", standard.model_id)
    }
}
