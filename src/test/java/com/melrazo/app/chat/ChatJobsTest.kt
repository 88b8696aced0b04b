package com.melrazo.app.chat

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.net.RealtimeClient
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import com.melrazo.stub.backend.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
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
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    @get:Rule val compose = createComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    private val tag = UUID.randomUUID().toString().take(6)

    /** A member with a published device key; returns the handle. */
    private fun member(name: String): String = runBlocking {
        val handle = "${name}_$tag"
        val user = StubBackend.auth.createUser("$handle@vault.local", "pw")
        StubBackend.tables.insert("members", buildJsonObject { put("id", UUID.randomUUID().toString()); put("auth_user_id", user.id); put("handle", handle); put("role", "member") })
        signIn(handle)
        E2ESession.ensureDeviceIdentity(handle)
        handle
    }

    private fun signIn(handle: String) = runBlocking {
        SupabaseAPI.setBearerToken(SupabaseAPI.signIn("$handle@vault.local", "pw").access_token)
        AndroidKeyStoreProvider.install()
        E2ESession.initialize(ctx)
        E2ESession.endSignedOutSession()
        E2ESession.restoreLocalIdentity(handle)
    }

    private fun connect(a: String, b: String) {
        StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", a); put("handle", b) })
        StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", b); put("handle", a) })
    }

    private fun store(handle: String) = ChatStore(ctx).also { signIn(handle); it.configure(handle) }

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            compose.waitForIdle(); Thread.sleep(50)
        }
    }

    private fun rows(cid: String) = StubBackend.tables.rows("messages").filter { it.str("conversation_id") == cid }

    @Test
    fun textInAOneToOneChatIsSealedForTheOtherMemberAndKeepsItsQuote() {
        val bob = member("bob"); val alice = member("alice"); connect(alice, bob)
        val chat = store(alice)
        val cid = ConversationID.oneToOne(alice, bob)
        compose.setContent { ChatScreen(chat, bob, onBack = {}) }
        compose.onNodeWithContentDescription("Send").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
        assertTrue("an empty message is not sent", rows(cid).isEmpty())

        compose.onNode(hasSetTextAction()).performTextInput("meet at noon")
        compose.onNodeWithContentDescription("Send").performClick()
        until("the sent row") { rows(cid).size == 1 }
        val first = rows(cid).single()
        assertNull(first.str("ciphertext"))
        assertTrue(first.str("e2ee_payload")!!.isNotEmpty() && "meet at noon" !in first.toString())
        compose.onNodeWithText("meet at noon").assertExists()
        compose.onNodeWithText("Sent", substring = true).assertExists()

        compose.onNodeWithText("meet at noon").performTouchInput { swipe(center, center + Offset(400f, 0f), 600) }
        compose.onNodeWithText("Replying to", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("or one")
        compose.onNodeWithContentDescription("Send").performClick()
        until("the reply row") { rows(cid).size == 2 }
        assertEquals(first.str("id"), rows(cid).first { it.str("id") != first.str("id") }.str("reply_to_message_id"))
        compose.onNodeWithText("↪ You: meet at noon").assertExists()

        signIn(bob)
        val mine = runBlocking {
            rows(cid).map { E2ESession.decryptRowIfEnvelope(ChatStore(ctx).cacheJson.decodeFromJsonElement(Message.serializer(), it)).text }
        }
        assertEquals(setOf("meet at noon", "or one"), mine.toSet())
    }

    @Test
    fun aMessageFromTheOtherMemberArrivesByRealtimeAndBySyncIsDeliveredAndRead() {
        val bob = member("bob"); val alice = member("alice"); connect(alice, bob)
        val chat = store(alice)
        val cid = ConversationID.oneToOne(alice, bob)
        until("the realtime join") { StubBackend.realtime.subscribers().any { it.first == chat.myHandle.let { h -> StubBackend.auth.users.values.first { u -> u.email.startsWith(h) }.id } } }
        val live = StubBackend.tables.insert("messages", buildJsonObject { put("conversation_id", cid); put("sender_handle", bob); put("ciphertext", "hi alice") })
        until("the realtime message") { chat.messagesByCid[cid].orEmpty().any { it.id == live.str("id") } }
        until("the delivery mark") { rows(cid).single().str("delivered_at") != null }
        assertEquals(1L, chat.unreadByCid[cid])

        runBlocking { RealtimeClient.disconnect() }
        val polled = StubBackend.tables.insert("messages", buildJsonObject { put("conversation_id", cid); put("sender_handle", bob); put("ciphertext", "still there?") })
        until("the sync poll") { chat.messagesByCid[cid].orEmpty().any { it.id == polled.str("id") } }

        compose.setContent { ChatScreen(chat, bob, onBack = {}) }
        compose.onNodeWithText("still there?").assertExists()
        until("the read mark") { StubBackend.tables.rows("conversation_reads").any { it.str("member_handle") == alice && it.str("conversation_id") == cid } }
        assertEquals(0L, chat.unreadByCid[cid])
    }

    @Test
    fun newChatPickerFiltersContactsAndOpensAChat() {
        val bob = member("bob"); val carol = member("carol"); val alice = member("alice")
        connect(alice, bob); connect(alice, carol)
        val chat = store(alice)
        runBlocking { chat.refreshContacts() }
        var opened: String? = null
        compose.setContent { NewChatPicker(chat, onDismiss = {}, onOpenChat = { opened = it }, onFindFriends = {}, onSearchByHandle = {}, onConnectionRequests = {}) }
        compose.onNodeWithText("Search").performTextInput("car")
        compose.onAllNodesWithText(bob).assertCountEquals(0)
        compose.onNodeWithContentDescription("Chat with $carol", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertEquals(carol, opened)
    }

    @Test
    fun groupIsCreatedMessagedRenamedChangedAndLeft() {
        val bob = member("bob"); val carol = member("carol"); val dave = member("dave"); val alice = member("alice")
        connect(alice, bob); connect(alice, carol); connect(alice, dave)
        val chat = store(alice)
        runBlocking { chat.refreshContacts() }
        var created: String? = null
        val info = androidx.compose.runtime.mutableStateOf(false)
        val open = androidx.compose.runtime.mutableStateOf<GroupSummary?>(null)
        var left = false
        compose.setContent {
            val group = open.value
            when {
                group == null -> NewGroupScreen(chat, onBack = {}, onCreated = { id -> created = id; open.value = chat.groups.first { it.id == id } })
                info.value -> GroupInfoScreen(chat, chat.groups.firstOrNull { it.id == group.id } ?: group, onBack = { info.value = false }, onLeft = { left = true })
                else -> GroupChatScreen(chat, group, onBack = {}, onInfo = { info.value = true })
            }
        }
        compose.onNodeWithText("Group name").performTextInput("Trip")
        compose.onNodeWithText("@$bob").performClick()
        compose.onNodeWithText("@$carol").performClick()
        compose.onNodeWithText("Create group").performClick()
        until("the new group") { open.value != null }
        val group = open.value!!
        assertEquals(3, group.member_count)

        compose.onNode(hasSetTextAction()).performTextInput("hello all")
        compose.onNodeWithContentDescription("Send").performClick()
        until("the group message") { rows("group:${group.id}").size == 1 }
        assertNotNull(rows("group:${group.id}").single().str("e2ee_payload"))

        compose.onNodeWithContentDescription("Group info").performClick()
        compose.onNodeWithText("3 members").assertExists()
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Trip 2026")
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        until("the new name") { chat.groups.any { it.name == "Trip 2026" } }
        compose.onNodeWithText("Add member").performClick()
        compose.onNodeWithText("@$dave").performClick()
        until("dave added") { chat.groupMembers[group.id].orEmpty().any { it.member_handle == dave } }
        compose.onAllNodesWithContentDescription("Remove")[1].performClick()
        until("carol removed") { chat.groupMembers[group.id].orEmpty().none { it.member_handle == carol } }

        // A call the backend refuses is shown, not thrown: the group is gone before the next change.
        StubBackend.tables.delete("group_members") { it.str("group_id") == group.id && it.str("member_handle") == alice }
        compose.onAllNodesWithContentDescription("Remove")[0].performClick()
        until("the refusal toast") { ShadowToast.getTextOfLatestToast() != null }
        StubBackend.tables.insert("group_members", buildJsonObject { put("group_id", group.id); put("member_handle", alice); put("role", "admin"); put("joined_at", Instant.now().toString()) })

        compose.onNodeWithText("Delete group").performClick()
        compose.onNodeWithText("Delete").performClick()
        until("left") { left }
        assertTrue(StubBackend.tables.rows("groups").none { it.str("id") == group.id })
        assertTrue(chat.groups.none { it.id == group.id })
    }

    @Test
    fun chatListShowsPinnedFirstThenNewestByTimeNotText() {
        val bob = member("bob"); val carol = member("carol"); val dave = member("dave"); val alice = member("alice")
        fun at(cid: String, sender: String, text: String, time: String) = StubBackend.tables.insert("messages",
            buildJsonObject { put("conversation_id", cid); put("sender_handle", sender); put("ciphertext", text); put("created_at", time) })
        // 10:30+02:00 is 08:30Z: older than 09:00Z although it sorts later as text.
        at(ConversationID.oneToOne(alice, bob), bob, "from bob", "2026-12-16T10:30:00+02:00")
        at(ConversationID.oneToOne(alice, carol), carol, "from carol", "2026-12-16T09:00:00Z")
        at(ConversationID.oneToOne(alice, dave), dave, "from dave", "2026-12-16T07:00:00Z")
        StubBackend.tables.insert("conversation_prefs", buildJsonObject {
            put("member_handle", alice); put("conversation_id", ConversationID.oneToOne(alice, dave)); put("pinned", true)
        })
        val chat = store(alice)
        runBlocking { chat.refreshGroups(); chat.refreshConversations() }
        compose.setContent { ChatListScreen(chat, onOpen = {}, onOpenConcierge = {}, onOpenAgent = { _, _ -> }, onOpenGroup = {}, onFindFriends = {}) }
        val order = listOf("from dave", "from carol", "from bob").map {
            compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y
        }
        assertEquals(order.sorted(), order)
    }

    @Test
    fun backgroundPausesTheRuntimeAndForegroundResumesIt() {
        val alice = member("alice")
        val chat = store(alice)
        fun seen() = StubBackend.tables.rows("presence").firstOrNull { it.str("handle") == alice }
        until("the first heartbeat") { seen() != null }
        chat.onAppBackground()
        StubBackend.tables.delete("presence") { it.str("handle") == alice }
        Thread.sleep(500)
        assertNull("no heartbeat while in the background", seen())
        val polls = StubBackend.tables.rows("release_outcomes").size
        chat.onAppForeground()
        until("the heartbeat after foreground") { seen() != null }
        until("a sync poll after foreground") { StubBackend.tables.rows("release_outcomes").size > polls }
    }
}
