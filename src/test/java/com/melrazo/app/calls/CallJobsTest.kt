package com.melrazo.app.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.test.onNodeWithText
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import org.junit.Assert.assertTrue
import android.app.Application
import android.app.KeyguardManager
import android.telecom.TelecomManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrazo.app.net.VaultSignalChannel
import com.melrazo.app.push.VaultMessagingService
import com.melrazo.stub.backend.callPushes
import com.melrazo.stub.backend.relayOnline
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.chat.OtherMembers
import com.melrazo.app.crypto.E2ESession
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.clientConfig
import com.melrazo.stub.backend.createMember
import com.melrazo.stub.backend.str
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Call jobs from the start: the user taps MainActivity's screens; the other member is a [Peer] the test drives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
        private val client = HttpClient(OkHttp) { install(WebSockets) }
        private val base get() = System.getProperty("vault.backend")!!
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val tag = UUID.randomUUID().toString().take(6)
    private val peers = mutableListOf<Peer>()
    private val zone = TimeZone.getDefault()

    @After fun hangUp() {
        CallManager.endCall()
        until("idle") { CallManager.state == CallState.Idle }
        peers.forEach { it.close() }
        // What signing out does: the next test's member gets its own relay socket.
        CallManager.resetForSignedOut()
        runBlocking { VaultSignalChannel.disconnect() }
        // The stand-in's default: secure calls on.
        clientConfig["e2ee_enabled"] = JsonPrimitive(true)
        TimeZone.setDefault(zone)
    }

    /** Waits while the app's main looper runs at about real time. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 45_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            compose.mainClock.advanceTimeBy(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun see(text: String) = until(text) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun press(label: String) = compose.onNodeWithContentDescription(label).performClick()

    /** alice (to sign in on the app) and bob, contacts of each other; bob is also a connected [Peer]. */
    private fun members(): Pair<String, Peer> {
        val alice = "alice_$tag"
        StubBackend.createMember(alice)
        return alice to peer("Bob", alice)
    }

    /** A member with a device key published from its own device; before the app's member signs in. */
    private fun peer(name: String, contactOf: String): Peer {
        val handle = "${name.lowercase()}_$tag"
        StubBackend.createMember(handle, extra = buildJsonObject { put("first_name", name) })
        OtherMembers(compose).actAs(handle)
        runBlocking { E2ESession.ensureDeviceIdentity(handle) }
        for ((a, b) in listOf(contactOf to handle, handle to contactOf)) StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", a); put("handle", b) })
        return Peer(handle).also { peers += it }
    }

    private fun signInOnline(alice: String) {
        compose.signIn(alice)
        until("relay socket") { relayOnline(alice) }
    }

    private fun history(owner: String, other: String, direction: String, startedAt: String, durationSecs: Int?) =
        StubBackend.tables.insert("call_history", buildJsonObject {
            put("user_id", userOf(owner)); put("call_id", UUID.randomUUID().toString()); put("type", "audio"); put("direction", direction)
            put("other_handle", other); put("started_at", startedAt); put("duration_secs", durationSecs)
            if (durationSecs != null) put("accepted_at", startedAt)
        })

    private fun userOf(handle: String) = StubBackend.tables.rows("members").single { it.str("handle") == handle }.str("auth_user_id")!!
    private fun callRow(owner: String, cid: String) = StubBackend.tables.rows("call_history").single { it.str("call_id") == cid && it.str("user_id") == userOf(owner) }

    /** Signs alice in, opens CALLS and calls bob back from the history; returns the invite bob's socket got. */
    private fun callBobBack(alice: String, bob: Peer): JsonObject {
        history(alice, bob.handle, "outbound", "2026-12-16T11:05:30.123456+02:00", 125)
        compose.signIn(alice)
        compose.openTab("CALLS")
        see("Outgoing")
        compose.onAllNodesWithContentDescription("Call back").onFirst().performClick()
        return bob.next("invite")
    }

    @Test fun historyShowsLocalTimesAndCallsBack() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val (alice, bob) = members()
        history(alice, bob.handle, "inbound", "2026-12-15T23:59:00Z", null)
        val invite = callBobBack(alice, bob)
        // 09:05:30Z and 23:59Z at +05:30.
        see("14:35"); see("05:29")
        see("Outgoing · 2:05"); see("Missed"); see("Bob")
        // The call back rings bob: recorded for both members, invited over the relay.
        assertEquals(alice, invite.str("from_handle"))
        assertEquals("outbound", callRow(alice, invite.str("call_id")!!).str("direction"))
        see("CALLING…")
    }

    @Test fun outgoingCallConnectsWhenAccepted() {
        val (alice, bob) = members()
        // This machine's edge is drained: the call goes to the edge still in rotation.
        StubBackend.tables.update("sfu_edges", { it.str("region") == "local" }, buildJsonObject { put("accepting", false) })
        StubBackend.tables.insert("sfu_edges", buildJsonObject { put("region", "eu"); put("label", "Frankfurt"); put("armed", true); put("accepting", true) })
        val invite = callBobBack(alice, bob)
        val cid = invite.str("call_id")!!
        // The call's key comes wrapped for bob's device, and from alice's.
        bob.unwrapKey(invite["data"]!!.jsonObject.str("callKeyEnv")!!, alice)
        see("CALLING…"); see("END-TO-END ENCRYPTED")
        bob.accept(cid, alice)
        see("WAITING FOR INCOMING AUDIO…")
        bob.publish("microphone")
        until("audio") { CallManager.inboundMediaActive }
        see("via Frankfurt")
        // The connected call's media-flow sample counts bob's packets from the room's stats.
        fun flow(stage: JsonObject) = stage.str("p_call_id") == cid && stage.str("p_stage") == "media_flow"
        until("media flow") { StubBackend.tables.rows("call_stages").any { flow(it) && it["p_detail"]!!.jsonObject["rx_delta"].toString().toLong() > 0 } }
    }

    @Test fun outgoingCallEndsDeclinedOrUnanswered() {
        val (alice, bob) = members()
        val cid = callBobBack(alice, bob).str("call_id")!!
        bob.send("decline", cid, alice)
        see("CALL ENDED")
        until("end recorded") { callRow(alice, cid).str("end_reason") == "declined" }
        until("idle") { CallManager.state == CallState.Idle }
        // No answer: the ring timeout (ring_ms the stand-in serves) cancels the invite.
        compose.onAllNodesWithContentDescription("Call back").onFirst().performClick()
        val second = bob.next("invite").str("call_id")!!
        var cancel: JsonObject? = null
        until("ring timeout") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); cancel = bob.frames.poll()?.takeIf { it.str("type") == "cancel" }; cancel != null }
        assertEquals("ring_timeout", cancel!!["data"]!!.jsonObject.str("reason"))
        until("end recorded") { callRow(alice, second).str("end_reason") == "ring_timeout" }
    }

    @Test fun incomingCallBySignalRingsDeclinesBusyCancelsAndAccepts() {
        val (alice, bob) = members()
        val carol = peer("Carol", alice)
        signInOnline(alice)
        val first = bob.call(alice)
        see("INCOMING CALL"); see("Bob")
        // A second invite while one rings is declined as busy.
        carol.call(alice)
        assertEquals("busy", carol.next("decline")["data"]!!.jsonObject.str("reason"))
        // The caller cancels: the ringing stops and the call ends as remote_cancel.
        bob.send("cancel", first, alice, buildJsonObject { put("reason", "caller_cancelled") })
        until("cancelled") { CallManager.state != CallState.Incoming }
        until("end recorded") { callRow(alice, first).str("end_reason") == "remote_cancel" }
        until("idle") { CallManager.state == CallState.Idle }
        val second = bob.call(alice)
        // The caller's app joins the call's room while it rings: alice finds bob there when she joins.
        bob.join(second)
        see("INCOMING CALL")
        press("ACCEPT")
        assertEquals(second, bob.next("accept").str("call_id"))
        see("WAITING FOR INCOMING AUDIO…"); see("END-TO-END ENCRYPTED")
        assertEquals(CallState.Connected, CallManager.state)
    }

    @Test fun incomingCallByPushOpensIncomingScreenAndDeclines() {
        val (alice, bob) = members()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
        val push = Robolectric.setupService(VaultMessagingService::class.java)
        push.onNewToken("fcm-$tag")
        signInOnline(alice)
        until("device registered") { StubBackend.tables.rows("push_subscriptions").any { it.str("token") == "fcm-$tag" } }
        // The phone rings locked, the app in the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // bob calls by push alone: the call is recorded and notify-call reaches alice's device.
        val cid = bob.call(alice, signal = false)
        var data: JsonObject? = null
        until("push") { data = callPushes.lastOrNull { it.str("token") == "fcm-$tag" }?.get("data")?.jsonObject?.takeIf { it.str("call_id") == cid }; data != null }
        push.onMessageReceived(RemoteMessage.Builder("fcm-$tag").setData(data!!.mapValues { (it.value as JsonPrimitive).content }).build())
        // Telecom takes the self-managed call and asks the app to show its ringing screen.
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        telecom.allowIncomingCall(telecom.onlyIncomingCall)!!.onShowIncomingCallUi()
        ActivityScenario.launch<IncomingCallActivity>(shadowOf(app).nextStartedActivity)
        see("INCOMING CALL")
        press("DECLINE")
        assertEquals(cid, bob.next("decline").str("call_id"))
        until("end recorded") { callRow(alice, cid).str("end_reason") == "declined" }
    }

    /** After a rename in Settings the app is rung under the new handle (at the default width, where the dialog idles). */
    @Test @Config(qualifiers = "w320dp-h470dp")
    fun aRenamedMemberIsRungUnderTheNewHandle() {
        val (alice, bob) = members()
        signInOnline(alice)
        compose.openTab("SETTINGS")
        compose.tap("Rename handle")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("${alice}_2")
        compose.onNodeWithText("Rename").performClick()
        until("relay socket") { relayOnline("${alice}_2") }
        // The app publishes a device key for the new handle; bob's call key is wrapped for it.
        until("device key") { StubBackend.tables.rows("device_pubkeys").any { it.str("member_handle") == "${alice}_2" } }
        bob.call("${alice}_2")
        see("INCOMING CALL")
    }

    @Test fun inCallControls() {
        val (alice, bob) = members()
        val cid = callBobBack(alice, bob).str("call_id")!!
        bob.accept(cid, alice)
        bob.publish("microphone")
        until("connected") { CallManager.state == CallState.Connected }
        press("MIC")
        assertEquals("microphone", bob.inRoom("track_unpublished"))
        press("MUTED")
        assertEquals("microphone", bob.inRoom("track_published"))
        press("EARPIECE")
        see("SPEAKER")
        assertTrue(compose.activity.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        press("CAM OFF")
        assertEquals("camera", bob.inRoom("track_published"))
        bob.publish("camera")
        until("self view") { compose.onAllNodesWithContentDescription("Flip camera").fetchSemanticsNodes().isNotEmpty() }
        press("Flip camera")
        until("back camera") { (CallManager.localVideoTrack as? LocalVideoTrack)?.options?.position == CameraPosition.BACK }
        press("SHARE")
        // The user allows the capture in the system's consent screen.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        assertEquals("screen_share", bob.inRoom("track_published"))
        press("SHARING")
        assertEquals("screen_share", bob.inRoom("track_unpublished"))
        // Back minimizes the call to the tabs; the return button brings it back.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        see("RETURN TO CALL")
        compose.onNodeWithText("RETURN TO CALL").performClick()
        press("END")
        assertEquals(cid, bob.next("bye").str("call_id"))
        until("end recorded") { callRow(alice, cid).str("end_reason") == "user_hangup" }
    }

    @Test fun groupCallShowsMembersJoiningAndLeaving() {
        // Secure calls off at the backend: an invite without a call key is answered, and no chip shows.
        clientConfig["e2ee_enabled"] = JsonPrimitive(false)
        val (alice, bob) = members()
        val carol = peer("Carol", alice)
        signInOnline(alice)
        // bob starts a group call with alice and carol and invites alice over the relay.
        val cid = UUID.randomUUID().toString()
        bob.post("/rest/v1/rpc/vault_start_group_call", buildJsonObject {
            put("p_call_id", cid); put("p_media_kind", "audio"); put("p_title", "Team")
            put("p_invitees", buildJsonArray { add(alice); add(carol.handle) })
        })
        bob.send("invite", cid, alice, buildJsonObject { put("callType", "audio"); put("callKind", "adhoc"); put("title", "Team"); put("driver", bob.handle); put("e2eeCap", false) })
        see("INCOMING CALL"); see("Team")
        press("ACCEPT")
        assertEquals(alice, bob.next("member_joined")["data"]!!.jsonObject.str("member"))
        bob.join(cid)
        see("Bob"); see("Carol")
        compose.onAllNodes(hasText("END-TO-END ENCRYPTED")).assertCountEquals(0)
        fun roster(rpc: String, event: String, extra: JsonObject = JsonObject(emptyMap())) {
            val snap = carol.post("/rest/v1/rpc/$rpc", JsonObject(extra + ("p_call_id" to JsonPrimitive(cid))))
            carol.send(event, cid, alice, buildJsonObject { put("member", carol.handle); put("snapshot", Json.parseToJsonElement(snap)) })
        }
        roster("vault_join_group_call", "member_joined")
        until("carol joined") { CallManager.groupMembers.any { it.handle == carol.handle && it.state == "joined" } }
        roster("vault_leave_group_call", "member_left", buildJsonObject { put("p_decline", false) })
        until("carol's chip gone") { compose.onAllNodes(hasText("Carol")).fetchSemanticsNodes().isEmpty() }
        see("Bob")
    }

    @Test fun groupCallStartsFromPickerAddsFromCallAndStartsFromGroupChat() {
        val (alice, bob) = members()
        val carol = peer("Carol", alice); val dave = peer("Dave", alice)
        bob.post("/rest/v1/rpc/vault_create_group", buildJsonObject { put("p_name", "Team"); put("p_members", buildJsonArray { add(alice); add(carol.handle) }) })
        signInOnline(alice)
        // From the picker: the approved contacts bob and carol, an audio call; bob joins it.
        compose.openTab("CALLS")
        press("Start group call")
        compose.onNodeWithText("Bob").performClick(); compose.onNodeWithText("Carol").performClick()
        compose.onNodeWithText("Done").performClick()
        val cid = bob.next("invite").str("call_id")!!
        assertEquals(cid, carol.next("invite").str("call_id"))
        bob.join(cid)
        until("connected") { CallManager.state == CallState.Connected }
        // The in-call screen adds dave.
        compose.onNodeWithText("ADD PEOPLE").performClick()
        compose.onNodeWithText("Dave").performClick(); compose.onNodeWithText("Done").performClick()
        assertEquals(cid, dave.next("invite").str("call_id"))
        press("END")
        until("idle") { CallManager.state == CallState.Idle }
        // From the group chat's header: a video call to the group's members.
        compose.openTab("CHATS")
        compose.onNodeWithText("Team").performClick()
        press("Video call group")
        val data = carol.next("invite")["data"]!!.jsonObject
        assertEquals("video", data.str("callType"))
        assertEquals(StubBackend.tables.rows("groups").single { it.str("name") == "Team" && it.str("created_by") == bob.handle }.str("id"), data.str("groupId"))
    }

    /** The other member's device: a session on the stand-in, its relay socket and, in a call, its media room. */
    private inner class Peer(val handle: String) {
        val jwt = StubBackend.auth.accessToken(userOf(handle))
        val frames = LinkedBlockingQueue<JsonObject>()
        private val roomFrames = LinkedBlockingQueue<JsonObject>()
        private val ws = open("/signal/ws?token=$jwt", frames)
        private var room: WebSocketSession? = null

        private fun open(path: String, into: LinkedBlockingQueue<JsonObject>): WebSocketSession = runBlocking {
            client.webSocketSession(base.replace("http", "ws") + path).also { s ->
                GlobalScope.launch(Dispatchers.IO) { for (f in s.incoming) if (f is Frame.Text) into += Json.parseToJsonElement(f.readText()).jsonObject }
            }
        }

        fun next(type: String) = next(frames, type)
        fun inRoom(type: String) = next(roomFrames, type).str("source")
        private fun next(q: LinkedBlockingQueue<JsonObject>, type: String): JsonObject {
            var got: JsonObject? = null
            until(type) { got = q.poll()?.takeIf { it.str("type") == type }; got != null }
            return got!!
        }

        fun send(type: String, cid: String, to: String, data: JsonObject? = null) = runBlocking {
            ws.send(Frame.Text(buildJsonObject { put("type", type); put("call_id", cid); put("to_handle", to); data?.let { put("data", it) } }.toString()))
        }

        fun post(path: String, body: JsonObject): String = runBlocking {
            client.post(base + path) {
                header("apikey", StubBackend.ANON_KEY); header("Authorization", "Bearer $jwt")
                contentType(ContentType.Application.Json); setBody(body.toString())
            }.bodyAsText()
        }

        /** Runs [block] on this member's identity in the app's E2ESession, then binds the app's member again. */
        private fun <T> asMe(block: suspend () -> T): T = runBlocking {
            val app = E2ESession.currentIdentity()!!.handle
            E2ESession.endSignedOutSession()
            E2ESession.restoreLocalIdentity(handle)
            try {
                block()
            } finally {
                E2ESession.endSignedOutSession()
                E2ESession.restoreLocalIdentity(app)
            }
        }

        fun unwrapKey(envelope: String, from: String) = asMe { E2ESession.unwrapCallKeyEnvelope(envelope, from) }

        /** What this member's app does to call [callee]: records the call, wraps its key, invites, pushes. */
        fun call(callee: String, signal: Boolean = true): String {
            val cid = UUID.randomUUID().toString()
            post("/rest/v1/rpc/vault_record_call_start", buildJsonObject { put("p_call_id", cid); put("p_type", "audio"); put("p_caller", handle); put("p_callee", callee) })
            val env = asMe { E2ESession.makeCallKeyEnvelope(E2ESession.generateCallKey(), callee) }
            if (signal) send("invite", cid, callee, buildJsonObject { put("callType", "audio"); put("callKeyEnv", env); put("e2eeCap", true) })
            post("/functions/v1/notify-call", buildJsonObject {
                put("target_handle", callee); put("call_id", cid); put("kind", "audio"); put("call_key_env", env); put("e2ee_cap", true)
            })
            return cid
        }

        /** What this member's app does on accept: records it, tells the caller, joins the call's room. */
        fun accept(cid: String, caller: String) {
            post("/rest/v1/rpc/vault_record_call_accept", buildJsonObject { put("p_call_id", cid) })
            send("accept", cid, caller, buildJsonObject { put("e2eeCap", true) })
            join(cid)
        }

        fun join(cid: String) {
            val token = Json.parseToJsonElement(post("/functions/v1/livekit-token", buildJsonObject { put("call_id", cid) })).jsonObject.str("token")
            room = open("/livekit/rtc?access_token=$token", roomFrames)
        }

        fun publish(source: String) = runBlocking { room!!.send(Frame.Text(buildJsonObject { put("type", "publish"); put("source", source) }.toString())) }

        fun close() = runBlocking { room?.close(); ws.close() }
    }
}
