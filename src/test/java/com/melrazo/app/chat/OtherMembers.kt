/*
 * Plays the other members in chat tests by working directly against StubBackend's tables and the
 * E2E session. Every handle gets this instance's random six-character suffix, so tests that share
 * the backend never collide. actAs switches the bearer token and the E2E identity to one member.
 * post writes plain rows into messages. until polls a condition while advancing the Compose clock
 * and the main looper.
 */
package com.melrazo.app.chat

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import com.melrazo.stub.backend.str
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/** The other members' side for the chat job tests: their devices, contacts and rows at the stand-in. */
internal class OtherMembers(private val compose: ComposeTestRule) {
    private val tag = UUID.randomUUID().toString().take(6)

    /** A member with a published device key; returns the handle. */
    fun member(name: String): String = "${name}_$tag".also { actAs(it); runBlocking { E2ESession.ensureDeviceIdentity(it) } }

    /** Acts as [handle] on the member's own device against the stand-in. */
    fun actAs(handle: String) = runBlocking {
        // Reuses the member row if the handle already has one; otherwise createMember makes one.
        val row = StubBackend.tables.rows("members").firstOrNull { it.str("handle") == handle } ?: StubBackend.createMember(handle)
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(row.str("auth_user_id")!!))
        // The session is initialised, any signed-out session is ended, and then this handle's
        // local identity is restored, in that order.
        E2ESession.initialize(ApplicationProvider.getApplicationContext())
        E2ESession.endSignedOutSession()
        E2ESession.restoreLocalIdentity(handle)
    }

    /**
     * Writes two contacts rows for each pair, one per direction; the handles in others are not
     * linked to each other.
     */
    fun connect(a: String, vararg others: String) = others.forEach { b ->
        StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", a); put("handle", b) })
        StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", b); put("handle", a) })
    }

    /**
     * The text goes into the ciphertext column unencrypted; extra can add fields such as meta to
     * the row.
     */
    fun post(cid: String, from: String, text: String, extra: JsonObjectBuilder.() -> Unit = {}) = StubBackend.tables.insert("messages", buildJsonObject {
        put("conversation_id", cid); put("sender_handle", from); put("ciphertext", text); extra()
    })

    fun rows(cid: String, table: String = "messages") = StubBackend.tables.rows(table).filter { it.str("conversation_id") == cid }

    /**
     * Wall-clock deadline of 45 seconds; each round advances Compose by 50 ms, drains the main
     * looper and sleeps 20 ms so background work can move.
     */
    fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 45_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            compose.mainClock.advanceTimeBy(50); ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }
}
