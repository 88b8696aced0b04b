/*
 * Drives the app's Compose UI under Robolectric through the chat jobs: attachments and a pasted
 * image, voice and round video notes, reactions and card actions, delete and forward, the
 * conversation menu with the secret-chats PIN, and the channels tab. Each test builds its peers
 * with OtherMembers, which writes their rows straight into StubBackend's tables. It then signs
 * alice in through the UI and checks both the screen and the stored rows. Decryption checks first
 * switch the session to the receiver with m.actAs and then open the stored row. SpeakingMicrophone
 * replaces MediaRecorder so that a recording leaves bytes in its output file.
 */
package com.melrazo.app.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.VaultApp
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI

/** Media, message actions, conversation settings, secret chats and channels from the start. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    companion object {
        /**
         * Runs AppStart.host() once, before any test in the class and before the rule launches
         * MainActivity for the first test.
         */
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    /**
     * Launches MainActivity for each test; app and chat are getters, so they are read only after
     * the activity exists.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new test instance per method, so each test gets a new OtherMembers and with
     * it a new handle suffix.
     */
    private val m = OtherMembers(compose)
    private val app get() = compose.activity.application
    private val chat get() = VaultApp.instance.chat

    /** Alice signs in and opens the chat bob started with [first]; gives alice, bob and the chat id. */
    private fun chatWithBob(first: String = "hello from bob", seed: (alice: String) -> Unit = {}): Triple<String, String, String> {
        // Bob's first message is posted before alice signs in, so it is already in her chat list
        // when the UI starts.
        val bob = m.member("bob"); val alice = m.member("alice"); m.connect(alice, bob)
        // Both handles go into ConversationID.oneToOne, so any test can rebuild the same id from
        // the two handles.
        val cid = ConversationID.oneToOne(alice, bob)
        m.post(cid, bob, first)
        // The seed gets alice's handle after bob's post but before sign-in, so the extra
        // conversations it adds are present from the first load.
        seed(alice)
        compose.signIn(alice)
        compose.waitForText(first)
        // Tapping the message text in the list opens the conversation; the wait for "Message"
        // holds the return until that screen shows.
        compose.onNodeWithText(first).performClick()
        compose.waitForText("Message")
        return Triple(alice, bob, cid)
    }

    /**
     * Writes the bytes under the app's files directory and returns a file Uri to them; an earlier
     * file with the same name is overwritten.
     */
    private fun shared(name: String, bytes: ByteArray) = Uri.fromFile(File(app.filesDir, name).apply { writeBytes(bytes) })

    /**
     * Decodes the raw table row into a Message with the chat store's own Json settings, then
     * decrypts it as whichever member m.actAs last selected.
     */
    private fun opened(row: kotlinx.serialization.json.JsonObject) =
        runBlocking { E2ESession.decryptRowIfEnvelope(chat.cacheJson.decodeFromJsonElement(Message.serializer(), row)) }

    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    /**
     * Polls for up to 20 seconds until at least one node with that description is enabled, not
     * merely present.
     */
    private fun waitEnabled(description: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(description) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun twoFilesAndAClipboardImageGoOutSealedWithTheCaptionAndTheReceiverDecryptsThem() {
        val (_, bob, cid) = chatWithBob()
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Files").performClick()
        val activity = shadowOf(compose.activity)
        // The first item holds a.pdf and b.txt is added as a second item, which together form a
        // multi-select result from the Files picker.
        val picks = ClipData.newRawUri("", shared("a.pdf", "PDF one".toByteArray())).apply { addItem(ClipData.Item(shared("b.txt", "note two".toByteArray()))) }
        // Answers the picker intent the activity last started for a result, with RESULT_OK and the
        // two picks.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picks })
        // Puts shot.png (300 bytes) on the clipboard as a URI clip, so that "Paste image" stages
        // it as the third attachment.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newUri(app.contentResolver, "image", shared("shot.png", ByteArray(300) { 7 })))
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Paste image").performClick()
        compose.waitForText("3 attachments staged")
        compose.onNode(hasSetTextAction()).performTextInput("three files")
        // The stand-in refuses the image's upload: the error shows as a text send's does, and what was staged stays.
        StubBackend.storage.fileSizeLimit = 100
        compose.onNodeWithContentDescription("Send").performClick()
        m.until("the refusal") { ShadowToast.getTextOfLatestToast() == "The object exceeded the maximum allowed size" }
        compose.waitForText("3 attachments staged")
        // 50 × 1024 × 1024 = 52,428,800 bytes, which is enough for all three files, so the retry
        // goes through.
        StubBackend.storage.fileSizeLimit = 50L * 1024 * 1024
        compose.onNodeWithContentDescription("Send").performClick()
        // Two rows means bob's opening message plus a single new row that carries all three
        // attachments and the caption.
        m.until("the sent row") { m.rows(cid).size == 2 }
        val row = m.rows(cid).last()
        // The row has no plaintext ciphertext column, and the caption appears nowhere in its JSON,
        // so the text travels only inside the envelope.
        assertTrue(row.str("ciphertext") == null && "three files" !in row.toString())
        // Every stored object is checked, so the PDF's plaintext must not appear in any uploaded
        // blob.
        StubBackend.storage.objects.values.forEach { assertFalse(it.bytes.decodeToString().contains("PDF one")) }
        compose.waitForText("📎 a.pdf")
        // A tap downloads and decrypts the file here and hands it to a viewer.
        compose.onNodeWithText("📎 a.pdf").performClick()
        var viewer: Intent? = null
        // Keeps the last non-null started activity across polls, since it can be read only once,
        // until it is an ACTION_VIEW intent.
        m.until("the viewer") { viewer = shadowOf(app).nextStartedActivity ?: viewer; viewer?.action == Intent.ACTION_VIEW }
        assertEquals("PDF one", app.contentResolver.openInputStream(viewer!!.data!!)!!.readBytes().decodeToString())

        // From here the checks run as bob's device, so the decryption below uses his keys.
        m.actAs(bob)
        val got = opened(row)
        assertEquals("three files", got.text)
        // A separate ChatStore for bob, holding only this message, lets attachmentUrl resolve the
        // media of that message.
        val bobs = ChatStore(app).apply { messagesByCid = mapOf(cid to listOf(got)) }
        val files = got.media!!.map { runBlocking { File(URI(bobs.attachmentUrl(it)!!)).readBytes() } }
        // The media keep their staging order: the two picked files first, then the pasted image,
        // whose 300 bytes of 7 come back unchanged.
        assertEquals(listOf("PDF one", "note two"), files.take(2).map { it.decodeToString() })
        assertArrayEquals(ByteArray(300) { 7 }, files[2])
    }

    @Test @Config(shadows = [SpeakingMicrophone::class])
    fun aVoiceNoteIsRecordedSentAndPlayedBack() {
        val (_, _, cid) = chatWithBob()
        // With the permission granted up front, tapping the record button starts recording without
        // a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Record voice message").performClick()
        compose.waitForText("Recording")
        compose.onNodeWithContentDescription("Send voice message").performClick()
        // The voice note is recognised by its media_type column rather than by its text.
        m.until("the voice row") { m.rows(cid).any { it.str("media_type") == "voice" } }
        waitEnabled("Play voice message")
        compose.onNodeWithContentDescription("Play voice message").performClick()
        // The Pause control appearing right after the tap shows that playback has started.
        compose.onNodeWithContentDescription("Pause").assertExists()
    }

    @Test
    fun aRoundVideoNoteIsSentAndPlayedBack() {
        val (_, _, cid) = chatWithBob()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Record video message").performClick()
        // The camera cannot run here: the test starts right after the capture, with the recorder's hand-over.
        compose.waitForText("Camera unavailable")
        compose.onNodeWithContentDescription("Cancel").performClick()
        // A 2,000-byte clip written to the cache directory plays the part of what the recorder
        // would hand over.
        val clip = File(app.cacheDir, "circle-test.mp4").apply { writeBytes(ByteArray(2_000) { 5 }) }
        // Sends through sendCircle directly, skipping the camera screen that was just cancelled.
        runBlocking { sendCircle(clip, chat, cid, null, 3.0, null, mutableStateOf(null)) }
        m.until("the circle row") { m.rows(cid).any { it.str("media_type") == "circle" } }
        waitEnabled("Play video message")
        compose.onNodeWithContentDescription("Play video message").performClick()
        // The play button disappearing within 5 seconds is taken as playback having started.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Play video message")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aReactionIsGivenAndTakenBackAndAMessageCardActionIsSent() {
        val (alice, bob, cid) = chatWithBob("lunch?")
        longPress("lunch?")
        compose.onNodeWithText("👍").performClick()
        // Bob's message is the only row, so the reaction must be stored in that same row.
        m.until("the reaction") { "👍" in m.rows(cid).single().toString() }
        compose.waitForText("👍")
        // Tapping the shown reaction again is the way to take it back.
        compose.onNodeWithText("👍").performClick()
        m.until("the reaction taken back") { "👍" !in m.rows(cid).single().toString() }

        m.post(cid, bob, "pick a day") {
            // The meta holds one card, "Which day?", with a single action labelled Tuesday whose
            // send text is "Tuesday works".
            put("meta", Json.parseToJsonElement("""{"cards":{"v":1,"items":[{"id":"d","title":"Which day?","actions":[{"label":"Tuesday","send":"Tuesday works"}]}]}}"""))
        }
        compose.waitForText("Which day?")
        compose.onNodeWithText("Tuesday").performClick()
        // Alice has sent nothing else in this conversation, so any row from her is the card's
        // answer.
        m.until("the card's answer") { m.rows(cid).any { it.str("sender_handle") == alice } }
        m.actAs(bob)
        // Read as bob, the answer decrypts to the action's send text, not to its label.
        assertEquals("Tuesday works", opened(m.rows(cid).single { it.str("sender_handle") == alice }).text)
    }

    @Test
    fun deleteForMeHidesHereOnlyDeleteForEveryoneWipesAndForwardSendsOn() {
        val carol = m.member("carol")
        // The seed posts carol's message to alice before sign-in, so that conversation already
        // exists when alice forwards.
        val (alice, _, cid) = chatWithBob("from bob") { m.post(ConversationID.oneToOne(it, carol), carol, "carol here") }
        compose.onNode(hasSetTextAction()).performTextInput("from alice")
        compose.onNodeWithContentDescription("Send").performClick()
        // Two rows: bob's "from bob" first and alice's "from alice" last, an order the checks
        // below rely on.
        m.until("the sent row") { m.rows(cid).size == 2 }

        longPress("from bob")
        compose.onNodeWithText("Delete for me").performClick()
        // Deleting for me only writes a message_hidden mark pointing at bob's row's id.
        m.until("the hidden mark") { StubBackend.tables.rows("message_hidden").any { it.str("message_id") == m.rows(cid).first().str("id") } }
        compose.onAllNodesWithText("from bob").assertCountEquals(0)
        // Bob's row itself stays in the table with its text.
        assertEquals("from bob", m.rows(cid).first().str("ciphertext"))

        longPress("from alice")
        compose.onNodeWithText("Forward").performClick()
        compose.onNodeWithText("@$carol").performClick()
        val other = ConversationID.oneToOne(alice, carol)
        // Two rows in alice and carol's conversation: carol's greeting plus the forwarded copy.
        m.until("the forwarded row") { m.rows(other).size == 2 }

        longPress("from alice")
        compose.onNodeWithText("Delete for everyone").performClick()
        m.until("the deletion") { m.rows(cid).last().str("deleted_by") == alice }
        compose.onAllNodesWithText("from alice").assertCountEquals(0)
        // Deleting for everyone records alice as deleted_by and removes the row's encrypted
        // payload.
        assertEquals(null, m.rows(cid).last().str("e2ee_payload"))
        m.actAs(carol)
        // The forwarded copy is a separate row, so carol can still decrypt it after the original
        // is wiped.
        assertEquals("from alice", opened(m.rows(other).last()).text)
    }

    @Test
    fun muteUnmutePinHideIntoTheSecretChatsUnlockWithThePinAndKill() {
        val (alice, bob, cid) = chatWithBob()
        // The secret-chats PIN is the member's, held at the backend (the app sets it nowhere).
        StubBackend.tables.update("members", { it.str("handle") == alice }, buildJsonObject { put("hidden_pin", "2468") })
        // Opens the chat menu and taps one item; every setting below goes through this one path.
        fun menu(item: String) {
            compose.onNodeWithContentDescription("Chat menu").performClick()
            compose.onNodeWithText(item).performClick()
        }
        menu("Mute")
        // Mute is stored as a row in conversation_mutes, and Unmute removes that row.
        m.until("muted") { m.rows(cid, "conversation_mutes").isNotEmpty() }
        menu("Unmute")
        m.until("unmuted") { m.rows(cid, "conversation_mutes").isEmpty() }
        menu("Pin")
        // singleOrNull is used because the prefs row may not exist yet while the Pin call is still
        // in flight.
        m.until("pinned") { m.rows(cid, "conversation_prefs").singleOrNull()?.get("pinned") == JsonPrimitive(true) }
        menu("Hide")
        // Hide sets a flag on the same prefs row that Pin created, so there is still exactly one
        // row.
        m.until("hidden") { m.rows(cid, "conversation_prefs").single()["hidden"] == JsonPrimitive(true) }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("CHATS")
        // Once hidden, the conversation no longer appears in the chat list.
        compose.onAllNodesWithText("hello from bob").assertCountEquals(0)

        compose.onNodeWithContentDescription("Secret chats").performClick()
        // A wrong PIN is tried first so that the rejection path is covered before the right one.
        compose.onNodeWithText("PIN").performTextInput("1111")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForText("Wrong PIN")
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Unlock").performClick()
        compose.waitForText("@$bob")
        compose.onNodeWithText("@$bob").performClick()
        compose.waitForText("hello from bob")

        menu("Delete chat for everyone")
        // Deleting the chat for everyone removes both its messages and its prefs row.
        m.until("the chat destroyed") { m.rows(cid).isEmpty() && m.rows(cid, "conversation_prefs").isEmpty() }
    }

    @Test
    fun theChannelsTabListsChannelsAndOpensOneToItsPosts() {
        // The channel and its post are inserted before sign-in, so the tab has them on its first
        // load.
        StubBackend.tables.insert("channels", buildJsonObject { put("handle", "md_news"); put("name", "Vault News"); put("pinned", true) })
        StubBackend.tables.insert("channel_posts", buildJsonObject {
            // The post's conversation_id joins the prefix "channel:" to the channel handle.
            put("conversation_id", "channel:md_news"); put("sender_handle", "md_news"); put("text", "Welcome to Vault")
        })
        compose.signIn(m.member("jay"))
        compose.openTab("CHANNELS")
        compose.waitForText("Vault News")
        compose.onNodeWithText("Vault News").performClick()
        compose.waitForText("Welcome to Vault")
    }
}

/** The microphone: Robolectric's recorder keeps no sound; this one leaves a take in the output file once it starts. */
@Implements(MediaRecorder::class)
class SpeakingMicrophone : ShadowMediaRecorder() {
    /**
     * The super call runs first so the shadow records that recording has started; then 400 bytes
     * are written to outputPath.
     */
    @Implementation override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(400) { 3 })
    }
}
