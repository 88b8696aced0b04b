/*
 * Drives one-to-one and group conversations end to end through MainActivity as a signed-in member.
 * OtherMembers creates the other members, connects them, posts their rows and waits on
 * StubBackend's tables. The tests check that text leaves only as an e2ee_payload, and that quotes
 * and replies link rows. They also cover messages arriving by realtime or by sync with delivery
 * and read marks, the group lifecycle including a refused change, and chat-list ordering. chat
 * always reads the running app's chat state, so assertions can compare UI, tables and in-memory
 * state.
 */
package com.melrazo.app.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.VaultApp
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.RealtimeClient
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The conversation jobs from the start: MainActivity, the user's sign-in, then taps and typing. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val m = OtherMembers(compose)
    /**
     * A getter, so each use reads the chat state of the app instance that is running at that
     * moment.
     */
    private val chat get() = VaultApp.instance.chat

    @Test @Config(qualifiers = "h900dp")
    fun pickerFiltersContactsOpensAChatAndTextIsSealedForTheOtherMemberWithItsQuote() {
        // alice is connected to both others, so both appear in her contact picker.
        val bob = m.member("bob"); val carol = m.member("carol"); val alice = m.member("alice"); m.connect(alice, bob, carol)
        compose.signIn(alice)
        compose.onNodeWithContentDescription("Contacts").performClick()
        compose.waitForText(carol)
        // The picker is closed and opened again. The wait makes sure it has gone before the second
        // open.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Choose a VAULT contact").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Contacts").performClick()
        compose.waitForText(carol)
        // "bo" matches bob but not carol, so carol's row must vanish while bob's stays clickable.
        compose.onNodeWithText("Search").performTextInput("bo")
        compose.onAllNodesWithContentDescription("Chat with $carol", substring = true).assertCountEquals(0)
        compose.onNodeWithContentDescription("Chat with $bob", substring = true).performSemanticsAction(SemanticsActions.OnClick)

        // The conversation id is derived from both handles. Rows in StubBackend are looked up by
        // it.
        val cid = ConversationID.oneToOne(alice, bob)
        compose.waitForText("Message")
        // Send is pressed first with an empty field and then with only spaces. waitForIdle lets
        // any send work settle before the test checks that no row exists.
        compose.onNodeWithContentDescription("Send").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        assertTrue("an empty message is not sent", m.rows(cid).isEmpty())

        // The text is replaced rather than typed, so the spaces left in the field do not end up in
        // the message.
        compose.onNode(hasSetTextAction()).performTextReplacement("meet at noon")
        compose.onNodeWithContentDescription("Send").performClick()
        m.until("the sent row") { m.rows(cid).size == 1 }
        val first = m.rows(cid).single()
        // No plain ciphertext column and a non-empty e2ee_payload. The whole row is also searched,
        // so the plain text appears nowhere in it.
        assertNull(first.str("ciphertext"))
        assertTrue(first.str("e2ee_payload")!!.isNotEmpty() && "meet at noon" !in first.toString())
        compose.waitForText("Sent")

        // A 400 px rightward swipe over 600 ms on the bubble enters reply mode.
        compose.onNodeWithText("meet at noon").performTouchInput { swipe(center, center + Offset(400f, 0f), 600) }
        compose.waitForText("Replying to")
        compose.onNode(hasSetTextAction()).performTextInput("or one")
        compose.onNodeWithContentDescription("Send").performClick()
        m.until("the reply row") { m.rows(cid).size == 2 }
        // The second row is the one whose id differs from the first. Its reply_to_message_id must
        // point at the first row.
        assertEquals(first.str("id"), m.rows(cid).first { it.str("id") != first.str("id") }.str("reply_to_message_id"))
        compose.waitForText("↪ You: meet at noon")

        m.actAs(bob)
        // Acting as bob, each row is decoded with the app's cacheJson and decrypted, proving the
        // sealed text opens for the other member.
        val theirs = runBlocking { m.rows(cid).map { E2ESession.decryptRowIfEnvelope(chat.cacheJson.decodeFromJsonElement(Message.serializer(), it)).text } }
        assertEquals(setOf("meet at noon", "or one"), theirs.toSet())
    }

    @Test
    fun aMessageFromTheOtherMemberArrivesByRealtimeAndBySyncIsDeliveredAndRead() {
        val bob = m.member("bob"); val alice = m.member("alice"); m.connect(alice, bob)
        compose.signIn(alice)
        val cid = ConversationID.oneToOne(alice, bob)
        val uid = StubBackend.tables.rows("members").single { it.str("handle") == alice }.str("auth_user_id")
        // The test waits until alice's auth user id is among the realtime subscribers, so bob's
        // first post is received by realtime and not by a later sync.
        m.until("the realtime join") { StubBackend.realtime.subscribers().any { it.first == uid } }
        m.post(cid, bob, "hi alice")
        compose.waitForText("hi alice")
        // delivered_at is set once the app has received the row. The unread count for the
        // conversation is then 1.
        m.until("the delivery mark") { m.rows(cid).single().str("delivered_at") != null }
        assertEquals(1L, chat.unreadByCid[cid])

        // With realtime disconnected, the second message can only arrive through sync.
        runBlocking { RealtimeClient.disconnect() }
        m.post(cid, bob, "still there?")
        compose.waitForText("still there?")
        compose.tap("still there?")
        compose.waitForText("hi alice")
        // Opening the chat writes a conversation_reads row for alice and clears the unread count
        // to 0.
        m.until("the read mark") { StubBackend.tables.rows("conversation_reads").any { it.str("member_handle") == alice && it.str("conversation_id") == cid } }
        assertEquals(0L, chat.unreadByCid[cid])
    }

    @Test
    fun groupIsCreatedMessagedRenamedChangedAndLeft() {
        val bob = m.member("bob"); val carol = m.member("carol"); val dave = m.member("dave"); val alice = m.member("alice")
        m.connect(alice, bob, carol, dave)
        compose.signIn(alice)
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("New group").performClick()
        compose.onNodeWithText("Group name").performTextInput("Trip")
        compose.waitForText("@$bob")
        compose.tap("@$bob")
        compose.tap("@$carol")
        compose.onNodeWithText("Create group").performClick()
        compose.waitForText("Trip")
        // The test waits for both the groups row and the app's own chat.groups to hold the new
        // group.
        m.until("the new group") { StubBackend.tables.rows("groups").any { it.str("name") == "Trip" && it.str("id") in chat.groups.map { g -> g.id } } }
        val group = chat.groups.single { it.name == "Trip" }
        // alice plus the two picked members, bob and carol.
        assertEquals(3, group.member_count)

        compose.onNode(hasSetTextAction()).performTextInput("hello all")
        compose.onNodeWithContentDescription("Send").performClick()
        m.until("the group message") { m.rows("group:${group.id}").size == 1 }
        assertNotNull(m.rows("group:${group.id}").single().str("e2ee_payload"))

        compose.onNodeWithContentDescription("Group info").performClick()
        compose.waitForText("3 members")
        compose.onNodeWithText("Rename").performClick()
        // Both matchers are restricted to the dialog, because "Rename" also labels the button
        // behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Trip 2026")
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        m.until("the new name") { StubBackend.tables.rows("groups").any { it.str("name") == "Trip 2026" } }
        compose.onNodeWithText("Add member").performClick()
        compose.waitForText("@$dave")
        compose.onNode(hasText("@$dave") and hasAnyAncestor(isDialog())).performClick()
        fun members() = StubBackend.tables.rows("group_members").filter { it.str("group_id") == group.id }.map { it.str("member_handle") }
        m.until("dave added") { dave in members() }
        compose.waitForText("@$dave")
        // The test expects index 1 of the Remove buttons to be carol's, as the next wait checks.
        compose.onAllNodesWithContentDescription("Remove")[1].performClick()
        m.until("carol removed") { carol !in members() }

        // A call the backend refuses is shown, not thrown: alice is no longer a member for the next change.
        val mine = StubBackend.tables.rows("group_members").single { it.str("group_id") == group.id && it.str("member_handle") == alice }
        // Deleting alice's own membership makes the backend refuse the next change. The same row
        // is inserted again afterwards so that deleting the group can still succeed.
        StubBackend.tables.delete("group_members") { it == mine }
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        m.until("the refusal toast") { ShadowToast.getTextOfLatestToast() != null }
        StubBackend.tables.insert("group_members", mine)

        compose.onNodeWithText("Delete group").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Deleting the group removes its groups row and returns to the chat list, and the app's
        // chat.groups drops it too.
        m.until("left") { StubBackend.tables.rows("groups").none { it.str("id") == group.id } }
        compose.waitForText("CHATS")
        assertTrue(chat.groups.none { it.id == group.id })

        // bob adds alice to a group and writes there: its row comes before the group list has it, and opens.
        val hike = StubBackend.tables.insert("groups", buildJsonObject { put("name", "Hike"); put("created_by", bob); put("updated_at", "2026-12-16T09:00:00Z") }).str("id")
        for (h in listOf(bob, alice)) StubBackend.tables.insert("group_members", buildJsonObject { put("group_id", hike); put("member_handle", h); put("role", "member") })
        m.post("group:$hike", bob, "hike at dawn")
        compose.waitForText("hike at dawn")
        compose.tap("hike at dawn")
        m.until("the group chat") { compose.onAllNodesWithContentDescription("Group info").fetchSemanticsNodes().isNotEmpty() }

        // Hidden from its chat menu, the group leaves the chat list, quiet rows included.
        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Hide").performClick()
        // Hide writes hidden = true to alice's conversation_prefs row for the group. The chat list
        // must then show no "Hike" at all.
        m.until("hidden") { m.rows("group:$hike", "conversation_prefs").singleOrNull()?.get("hidden") == JsonPrimitive(true) }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("CHATS")
        compose.onAllNodesWithText("Hike").assertCountEquals(0)
    }

    @Test @Config(qualifiers = "h900dp")
    fun chatListShowsPinnedFirstThenNewestByTimeNotText() {
        val bob = m.member("bob"); val carol = m.member("carol"); val dave = m.member("dave"); val alice = m.member("alice")
        // 10:30+02:00 is 08:30Z: older than 09:00Z although it sorts later as text.
        m.post(ConversationID.oneToOne(alice, bob), bob, "from bob") { put("created_at", "2026-12-16T10:30:00+02:00") }
        m.post(ConversationID.oneToOne(alice, carol), carol, "from carol") { put("created_at", "2026-12-16T09:00:00Z") }
        m.post(ConversationID.oneToOne(alice, dave), dave, "from dave") { put("created_at", "2026-12-16T07:00:00Z") }
        // dave's message is the oldest (07:00Z), yet pinning must put his chat first.
        StubBackend.tables.insert("conversation_prefs", buildJsonObject {
            put("member_handle", alice); put("conversation_id", ConversationID.oneToOne(alice, dave)); put("pinned", true)
        })
        compose.signIn(alice)
        compose.waitForText("from bob")
        // The expected top-to-bottom order is dave, carol, bob, so their y positions in the root
        // must already be ascending.
        val order = listOf("from dave", "from carol", "from bob").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(order.sorted(), order)
    }
}
