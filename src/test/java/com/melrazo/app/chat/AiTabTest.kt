package com.melrazo.app.chat

import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rule the AI jobs rest on: plain AI sends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiTabTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    /** A member whose token the app's calls carry. */
    private fun signedIn() {
        val handle = "ai_${System.nanoTime() % 1_000_000_000}"
        val user = StubBackend.auth.createUser("$handle@vault.local")
        StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", user.id) })
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(user.id))
    }

    // An AI chat is never sealed, so it goes out before this device's key is published; a person's chat does not.
    @Test fun anAiChatIsSentWithoutADeviceKeyWhileAHumanOneIsNot() = runBlocking {
        signedIn()
        E2ESession.endSignedOutSession()
        assertTrue(E2ESession.refreshConfig() && E2ESession.enabled)
        assertNull(E2ESession.encryptIfEnabled("hi", "ai:perplexity:1"))
        assertTrue(runCatching { E2ESession.encryptIfEnabled("hi", "ann__bob") }.isFailure)
    }
}
