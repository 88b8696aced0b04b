package com.melrazo.app.crypto

import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.URL
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AttachmentTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    @Test
    fun anEncryptedFileIsUploadedFetchedBySignedUrlAndOpened() = runBlocking {
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(StubBackend.auth.createUser("att@vault.local").id))
        val plain = "a voice note".toByteArray()
        val sealed = Attachment.encrypt(plain)
        SupabaseAPI.ensureOk(SupabaseAPI.http.post("${VaultConfig.supabaseURL}/storage/v1/object/attachments/ann/note.bin") {
            SupabaseAPI.authedHeaders(this); setBody(sealed.ciphertext)
        })
        val url = SupabaseAPI.signedUrl("attachments", "ann/note.bin", 3600)
        val fetched = URL(url).openStream().use { it.readBytes() }
        assertArrayEquals(plain, Attachment.decrypt(fetched, sealed.key, sealed.iv))

        fetched[0] = (fetched[0].toInt() xor 1).toByte()
        assertTrue(runCatching { Attachment.decrypt(fetched, sealed.key, sealed.iv) }.exceptionOrNull() is AEADBadTagException)
        assertTrue(runCatching { URL(url.substringBefore("?token=") + "?token=forged").openStream() }.exceptionOrNull() is IOException)
    }
}
