package com.melrazo.app.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.ui.theme.VaultTheme
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start(); AndroidKeyStoreProvider.install() }
    }

    @get:Rule val compose = createComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Signs [handle] in and gives him a store (and, with [keys], a published device). */
    private fun signIn(handle: String, keys: Boolean = false): ChatStore = runBlocking {
        val user = StubBackend.auth.userByEmail("$handle@vault.local") ?: StubBackend.auth.createUser("$handle@vault.local").also {
            StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", it.id) })
        }
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(user.id))
        if (keys) { E2ESession.initialize(ctx); E2ESession.ensureDeviceIdentity(handle) }
        ChatStore(ctx).apply { myHandle = handle }
    }

    private fun rows(table: String, cid: String) = StubBackend.tables.rows(table).filter { it.str("conversation_id") == cid }

    private fun message(row: JsonObject) = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(Message.serializer(), row)

    private fun until(what: () -> Boolean) { repeat(100) { if (what()) return; Thread.sleep(50) }; assertTrue(what()) }

    private fun post(cid: String, from: String, text: String) =
        StubBackend.tables.insert("messages", buildJsonObject {
            put("conversation_id", cid); put("sender_handle", from); put("ciphertext", text)
        }).str("id")!!

    @Test
    fun filesAndAVoiceNoteAreSealedAtTheBackendAndTheReceiverOpensThemAndForwardsOne() = runBlocking {
        signIn("md_cat", keys = true)
        signIn("md_bob", keys = true)
        val bob = E2ESession.identity!!
        val ann = signIn("md_ann", keys = true)
        val cid = "md_ann__md_bob"
        val files = listOf(ChatStore.PendingAttachment("PDF one".toByteArray(), "a.pdf", "application/pdf"),
            ChatStore.PendingAttachment(ByteArray(300) { 7 }, "b.png", "image/png"))
        assertTrue(ann.sendAttachmentsToCid(files, cid, null, "two files", null))
        val note = File(ctx.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(400) { 3 }) }
        sendVoice(note, ann, cid, null, 2.5, null, mutableStateOf(null))
        assertFalse(note.exists())
        StubBackend.storage.objects.values.forEach { blob -> assertFalse(blob.bytes.decodeToString().contains("PDF one")) }

        val bobStore = signIn("md_bob")
        E2ESession.identity = bob
        val (sent, voice) = rows("messages", cid).map { E2ESession.decryptRowIfEnvelope(message(it)) }
        assertEquals("two files", sent.text)
        bobStore.messagesByCid = mapOf(cid to listOf(sent, voice))
        assertArrayEquals("PDF one".toByteArray(), File(URI(bobStore.attachmentUrl(sent.media!![0].path)!!)).readBytes())
        assertEquals("voice", voice.media_type)
        assertEquals(2.5, voice.media!!.single().duration)
        assertArrayEquals(ByteArray(400) { 3 }, File(URI(bobStore.attachmentUrl(voice.media!![0])!!)).readBytes())

        assertTrue(bobStore.forwardMessage(sent, "md_bob__md_cat"))
        signIn("md_cat", keys = true)
        val forwarded = E2ESession.decryptRowIfEnvelope(message(rows("messages", "md_bob__md_cat").single()))
        assertEquals("two files" to sent.media, forwarded.text to forwarded.media)
    }

    @Test
    fun deleteForMeHidesOnlyHereAndDeleteForEveryoneWipesOnlyOwnMessages() = runBlocking {
        signIn("md_dan")
        val eve = signIn("md_eve")
        val cid = "md_dan__md_eve"
        val mine = post(cid, "md_eve", "mine"); val theirs = post(cid, "md_dan", "theirs")
        MessageActionsStore.deleteForMe(theirs)
        until { StubBackend.tables.rows("message_hidden").any { it.str("message_id") == theirs } }
        MessageActionsStore.loadHidden()
        assertTrue(MessageActionsStore.isHidden(theirs))
        signIn("md_dan")
        MessageActionsStore.loadHidden()
        assertFalse(MessageActionsStore.isHidden(theirs))

        signIn("md_eve")
        eve.deleteManyForEveryone(listOf(mine, theirs), cid)
        val byId = rows("messages", cid).associateBy { it.str("id") }
        assertEquals("md_eve", byId[mine]!!.str("deleted_by"))
        assertNull(byId[mine]!!.str("ciphertext"))
        assertEquals("theirs", byId[theirs]!!.str("ciphertext"))
    }

    @Test
    fun muteUnmutePinHideAndKillAConversation() = runBlocking {
        signIn("md_gus")
        val fay = signIn("md_fay")
        val cid = "md_fay__md_gus"
        post(cid, "md_gus", "hello")
        MuteStore.setMute(cid, 60_000)
        until { rows("conversation_mutes", cid).isNotEmpty() }
        MuteStore.loadMutes()
        assertTrue(MuteStore.isMuted(cid))
        MuteStore.unmute(cid)
        until { rows("conversation_mutes", cid).isEmpty() }
        MuteStore.loadMutes()
        assertFalse(MuteStore.isMuted(cid))

        fay.setConversationPref(cid, true, null)
        fay.setConversationPref(cid, null, true)
        val pref = rows("conversation_prefs", cid).single()
        assertEquals(JsonPrimitive(true) to JsonPrimitive(true), pref["pinned"] to pref["hidden"])

        fay.killConversationEverywhere(cid)
        assertTrue(rows("messages", cid).isEmpty() && rows("conversation_prefs", cid).isEmpty())
    }

    @Test
    fun aWrongPinIsRefusedTheRightOneOpensTheSecretChats() {
        val hal = signIn("md_hal")
        StubBackend.tables.update("members", { it.str("handle") == "md_hal" }, buildJsonObject { put("hidden_pin", "2468") })
        hal.conversations = listOf(ConversationSummary("md_hal__md_ivy", "md_ivy", Message("m", "md_hal__md_ivy", "md_ivy", created_at = "2026-12-16T10:00:00Z"), true, hidden = true))
        var unlocked by mutableStateOf(false)
        var opened: String? = null
        compose.setContent {
            VaultTheme {
                if (!unlocked) HiddenPinDialog(hal, onCancel = {}, onUnlocked = { unlocked = true })
                else SecretChatListScreen(hal, onOpen = { opened = it }, onOpenGroup = {})
            }
        }
        compose.onNodeWithText("PIN").performTextInput("1111")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Wrong PIN")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(hal.secretUnlocked)
        compose.onNodeWithText("PIN").performTextReplacement("2468")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntil(20_000) { hal.secretUnlocked }
        compose.onNodeWithText("@md_ivy").performClick()
        assertEquals("md_ivy", opened)
    }

    @Test
    fun theChannelsTabListsChannelsAndOpensOneToItsPosts() {
        val jay = signIn("md_jay")
        StubBackend.tables.insert("channels", buildJsonObject { put("handle", "md_news"); put("name", "Vault News"); put("pinned", true) })
        StubBackend.tables.insert("channel_posts", buildJsonObject {
            put("conversation_id", "channel:md_news"); put("sender_handle", "md_news"); put("text", "Welcome to Vault")
        })
        var open by mutableStateOf<Channel?>(null)
        compose.setContent {
            VaultTheme { open?.let { ChannelView(jay, it, onBack = { open = null }) } ?: ChannelsScreen(jay, onOpen = { open = it }) }
        }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Vault News")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Vault News").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Welcome to Vault")).fetchSemanticsNodes().isNotEmpty() }
    }
}
