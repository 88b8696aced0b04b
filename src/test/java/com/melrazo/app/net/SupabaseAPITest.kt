package com.melrazo.app.net

import com.melrazo.stub.backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupabaseAPITest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    @Test
    fun passwordGrantSignsInAndAWrongPasswordGetsTheServerSentence() = runBlocking {
        val user = StubBackend.auth.createUser("vaultabc123@vault.local", "ABC123")
        assertEquals(user.id, SupabaseAPI.signIn("vaultabc123@vault.local", "ABC123").user?.id)
        val e = runCatching { SupabaseAPI.signIn("vaultabc123@vault.local", "ABC124") }.exceptionOrNull()!!
        assertEquals("Invalid login credentials", uiMessage(e))
    }
}
