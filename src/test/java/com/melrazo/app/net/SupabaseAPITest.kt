/*
 * Checks how SupabaseAPI failures become member-facing text through uiMessage and SupabaseError.
 * rpcError posts to a named RPC with the authed headers, lets ensureOk throw, and returns
 * uiMessage of that failure. The test covers sign-in, an unknown RPC, a bad bearer and an
 * unreachable host, then the mapping rules called directly. After each test the bearer is cleared.
 */
package com.melrazo.app.net

import com.melrazo.app.VaultConfig
import com.melrazo.stub.backend.StubBackend
import io.ktor.client.request.get
import io.ktor.client.request.post
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupabaseAPITest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    /** The next class starts as a fresh process would: no bearer. */
    @After fun noBearer() = SupabaseAPI.setBearerToken(null)

    /**
     * The !! expects the call to fail; a success would throw here instead of returning text.
     */
    private suspend fun rpcError(name: String): String =
        uiMessage(runCatching { SupabaseAPI.ensureOk(SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/$name") { SupabaseAPI.authedHeaders(this) }) }.exceptionOrNull()!!)

    @Test
    fun errorsBecomeMemberText() = runBlocking {
        val user = StubBackend.auth.createUser("vaultabc123@vault.local", "ABC123")
        assertEquals(user.id, SupabaseAPI.signIn("vaultabc123@vault.local", "ABC123").user?.id)
        // The same user with a wrong password gets the server's login sentence.
        assertEquals("Invalid login credentials", uiMessage(runCatching { SupabaseAPI.signIn("vaultabc123@vault.local", "ABC124") }.exceptionOrNull()!!))
        // PostgREST codes stay hidden; a bad bearer gets the sign-in sentence.
        assertEquals("Something went wrong. Please try again.", rpcError("vault_no_such_rpc"))
        SupabaseAPI.setBearerToken("not-a-jwt")
        // A bearer that is not a JWT maps to the sign-in sentence rather than to the generic one.
        assertEquals("You're not signed in. Sign in and try again.", rpcError("vault_client_config"))
        // Port 1 on localhost gives a connection failure, which maps to the "Couldn't reach VAULT"
        // text.
        val offline = runCatching { SupabaseAPI.http.get("http://127.0.0.1:1/") }.exceptionOrNull()!!
        assertEquals("Couldn't reach VAULT. Check your connection and try again.", uiMessage(offline))
    }

    @Test
    fun mappingRules() {
        // A P0001 message is passed through, while a 500 with an HTML body falls back to the
        // generic sentence.
        assertEquals("Raised by the server", SupabaseError.humanMessage(400, """{"code":"P0001","message":"Raised by the server"}"""))
        assertEquals("Something went wrong. Please try again.", SupabaseError.humanMessage(500, "<html>Bad gateway</html>"))
        assertEquals("Too many attempts. Please wait a moment and try again.", SupabaseError(429, "{}", isLocal = true).message)
        assertEquals("Shown as is", uiMessage(MemberFacingException("Shown as is", "test")))
        // An IOException wrapped in five RuntimeExceptions is not mapped to the connection
        // sentence; the fallback is returned instead.
        val deep = RuntimeException(RuntimeException(RuntimeException(RuntimeException(RuntimeException(IOException())))))
        assertEquals("fallback", uiMessage(deep, "fallback"))
        // A CancellationException is rethrown by uiMessage instead of being turned into text.
        assertTrue(runCatching { uiMessage(CancellationException()) }.exceptionOrNull() is CancellationException)
    }
}
