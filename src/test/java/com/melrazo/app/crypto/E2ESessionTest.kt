/*
 * Tests E2ESession's sealing for several devices against StubBackend, with the keystore provider
 * installed once for the class. signIn creates each handle's auth user and member row the first
 * time and sets the bearer. readAs makes a given device the current identity and decrypts an
 * envelope inside a fixed Message from e2e_ann. The first test opens one envelope on both of bob's
 * devices and then tampers with ann's own wrap. The second checks failure when a recipient has no
 * keys, and that a removed device gets no wrap.
 */
package com.melrazo.app.crypto

import androidx.test.core.app.ApplicationProvider
import com.melrazo.app.chat.Message
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class E2ESessionTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start(); AndroidKeyStoreProvider.install() }
    }

    /** Signs [handle] in (a member with an auth user), as the app's session would. */
    private fun signIn(handle: String) {
        // The lookup by email makes repeated sign-ins reuse one auth user and one member row.
        val user = StubBackend.auth.userByEmail("$handle@vault.local") ?: StubBackend.auth.createUser("$handle@vault.local").also {
            StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", it.id) })
        }
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(user.id))
    }

    private suspend fun readAs(device: E2ESession.Identity, envelope: String): String? {
        signIn(device.handle)
        // Sets the identity directly, so the decryption uses exactly this device's keys and not
        // whichever device was restored.
        E2ESession.identity = device
        return E2ESession.decryptRowIfEnvelope(Message(id = "m1", conversation_id = "e2e_ann__e2e_bob", sender_handle = "e2e_ann",
            e2ee_payload = envelope, envelope_version = 2, created_at = "2026-12-16T10:00:00Z")).text
    }

    @Test
    fun aMessageSealedForTwoDevicesOpensOnEachAndATamperedOneIsRejected() = runBlocking {
        E2ESession.initialize(ApplicationProvider.getApplicationContext())
        signIn("e2e_bob")
        val phone = E2ESession.ensureDeviceIdentity("e2e_bob")
        // A second bob device, published with freshly generated keys alongside the phone's
        // identity.
        val tablet = E2ESession.publish(E2ESession.Identity("e2e_bob", "bob-tablet-1", null, Keys.generate()))
        signIn("e2e_ann")
        val ann = E2ESession.ensureDeviceIdentity("e2e_ann")
        // Sealed while signed in as ann, for the conversation between ann and bob.
        val envelope = E2ESession.encryptIfEnabled("hello bob", "e2e_ann__e2e_bob")!!

        assertEquals("hello bob", readAs(phone, envelope))
        assertEquals("hello bob", readAs(tablet, envelope))

        // Ann's own wrap changed: Bob's wrap and the body still open, only the signature catches it.
        val wire = Json.parseToJsonElement(Keys.b64decode(envelope).decodeToString()).jsonObject
        // Only ann's own wrap gets new "c" bytes; the wraps for bob's devices are left as they
        // were.
        val wraps = wire["w"]!!.jsonArray.map { w ->
            if (w.jsonObject["k"]!!.jsonPrimitive.content != ann.keyId) w
            else JsonObject(w.jsonObject + ("c" to JsonPrimitive(Keys.b64encode(ByteArray(48)))))
        }
        val tampered = Keys.b64encode(JsonObject(wire + ("w" to JsonArray(wraps))).toString().toByteArray())
        // The tablet can still unwrap and read the body, yet it gets the otherDevice text instead
        // of "hello bob".
        assertEquals(E2ESession.copy.otherDevice, readAs(tablet, tampered))
    }

    @Test
    fun sealingFailsClosedWithoutRecipientKeysAndSkipsARemovedDevice() = runBlocking {
        E2ESession.initialize(ApplicationProvider.getApplicationContext())
        signIn("e2e_dan")
        val dansTablet = E2ESession.publish(E2ESession.Identity("e2e_dan", "dan-tablet-1", null, Keys.generate()))
        E2ESession.publish(E2ESession.Identity("e2e_dan", "dan-phone-1", null, Keys.generate()))
        E2ESession.identity = dansTablet
        // With the tablet as the current identity, its removal should take only the tablet off
        // dan's published devices.
        E2ESession.removeThisDeviceIdentity("e2e_dan")
        signIn("e2e_eve")
        E2ESession.ensureDeviceIdentity("e2e_eve")
        // e2e_fay was never signed in and has no keys, so sealing must throw rather than send
        // without protection.
        val e = runCatching { E2ESession.encryptIfEnabled("hi", "e2e_eve__e2e_fay") }.exceptionOrNull()
        assertEquals("A recipient has not prepared secure messaging", e?.message)

        val envelope = E2ESession.encryptIfEnabled("hi dan", "e2e_dan__e2e_eve")!!
        // Collects the "d" device id from each wrap in the envelope.
        val devices = Json.parseToJsonElement(Keys.b64decode(envelope).decodeToString()).jsonObject["w"]!!.jsonArray.map { it.jsonObject["d"]!!.jsonPrimitive.content }
        assertTrue("dan-phone-1" in devices && "dan-tablet-1" !in devices)
    }
}
