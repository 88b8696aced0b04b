/*
 * Tests RealtimeClient reconnects, invalidation mapping, and sharing of BroadcastClient sockets,
 * all against StubBackend's realtime server. Callbacks feed unlimited channels, and the test reads
 * those with timeouts, so a missing event fails the test rather than hanging it. token creates the
 * member rt_amy once and returns a bearer for that member. The @After step disconnects both
 * clients so each test starts without a socket.
 */
package com.melrazo.app.net

import com.melrazo.app.chat.Message
import com.melrazo.stub.backend.StubBackend
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RealtimeClientTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    /**
     * UNLIMITED capacity means send never suspends inside a client callback.
     */
    private val joined = Channel<Unit>(Channel.UNLIMITED)
    private val inserted = Channel<Message>(Channel.UNLIMITED)
    private val invalidated = Channel<String>(Channel.UNLIMITED)

    /** A member in the conversation the rows are written to, as a subscriber would be. */
    private fun token(): String {
        // rt_amy is one side of "rt_amy__rt_ben", the conversation that insertMessage writes to.
        val user = StubBackend.auth.userByEmail("rt_amy@vault.local") ?: StubBackend.auth.createUser("rt_amy@vault.local").also {
            StubBackend.tables.insert("members", buildJsonObject { put("handle", "rt_amy"); put("role", "member"); put("auth_user_id", it.id) })
        }
        return StubBackend.auth.accessToken(user.id)
    }

    private fun insertMessage(id: String) = StubBackend.tables.insert("messages", buildJsonObject {
        put("id", id); put("conversation_id", "rt_amy__rt_ben"); put("sender_handle", "rt_ben"); put("ciphertext", "hi $id")
    })

    @After fun disconnect() = runBlocking { RealtimeClient.disconnect(); BroadcastClient.disconnect() }

    @Test
    fun aDroppedSocketReconnectsAndDeliversAgain() = runBlocking {
        RealtimeClient.connect(token(), onInsert = { inserted.send(it) }, onJoined = { joined.send(Unit) })
        // The first join proves the socket is up before it is dropped; the second proves that it
        // reconnected.
        withTimeout(10_000) { joined.receive() }
        StubBackend.realtime.dropConnections()
        withTimeout(10_000) { joined.receive() }
        insertMessage("m2")
        // The row is inserted after the rejoin, so its delivery shows that the new socket carries
        // inserts.
        assertEquals("m2", withTimeout(5_000) { inserted.receive() }.id)
    }

    @Test
    fun anInvalidationWithoutResourceMeansAll() = runBlocking {
        RealtimeClient.connect(token(), onInsert = {}, onServerInvalidation = { invalidated.send(it) }, onJoined = { joined.send(Unit) })
        withTimeout(10_000) { joined.receive() }
        StubBackend.tables.insert("vault_client_invalidations", buildJsonObject { put("resource", "contacts") })
        StubBackend.tables.insert("vault_client_invalidations", buildJsonObject { put("resource", JsonNull) })
        // A null resource arrives as "all"; a set is compared because the order of the two events
        // is not asserted.
        assertEquals(setOf("contacts", "all"), withTimeout(5_000) { setOf(invalidated.receive(), invalidated.receive()) })
    }

    @Test
    fun broadcastSendsWhileTheSocketConnectsShareOneSocket() = runBlocking {
        BroadcastClient.setBearerToken(token())
        // Three sends are made before any socket exists, and then the token is set again while it
        // connects.
        repeat(3) { BroadcastClient.send("room", "ping", buildJsonObject {}) }
        BroadcastClient.setBearerToken(token())
        val joins = { StubBackend.realtime.subscribers().count { it.second == "realtime:room" } }
        withTimeout(10_000) { while (joins() == 0) delay(50) }
        // After the first join is seen, one more second passes so that any later duplicate join
        // would be counted.
        delay(1_000)
        assertEquals(1, joins())
    }
}
