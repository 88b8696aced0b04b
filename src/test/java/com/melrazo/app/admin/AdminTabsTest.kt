/*
 * Drives the admin console end to end, checking both what the screen shows and what the backend's
 * tables hold afterwards. Each test signs in through the real sign-in flow, opens Settings, taps
 * the console entry and a tab, then acts on cards. clean runs before every test: it empties the
 * tables the tests read and creates a fresh admin, whose id later serves as a caller. There are
 * two kinds of wait. shows and stored poll in real time while stepping the test clock one frame at
 * a time. scrollsTo keeps asking the list to scroll until a late-loading row exists.
 */
package com.melrazo.app.admin

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.VaultApp
import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** The console from the start: signed in on MainActivity as an admin, Settings → Admin console → a tab. */
@RunWith(RobolectricTestRunner::class)
class AdminTabsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tables = StubBackend.tables
    private lateinit var root: String

    /**
     * The tables outlive each test within the process, so every listed table is emptied first. The
     * admin is then re-created, which is why each test can sign in as it.
     */
    @Before fun clean() {
        for (t in listOf("members", "call_history", "call_stages", "sfu_edges", "sfu_control_audit", "model_catalog", "model_catalog_audit", "credit_ledger", "credit_buckets")) tables.delete(t) { true }
        root = member("root", role = "admin")
    }

    /**
     * The nanosecond clock in the email keeps repeated handles from colliding across tests. The
     * returned value is the new row's auth_user_id, which tests use as a caller or owner id.
     */
    private fun member(handle: String, role: String = "member", status: String = "approved", referral: String? = null): String =
        StubBackend.createMember(handle, "$handle-${System.nanoTime()}@vault.local", role = role, extra = buildJsonObject {
            put("status", status); put("referral", referral)
        })["auth_user_id"]!!.jsonPrimitive.content

    /** A member made by the app's own sign-up request, referred by [referee]. */
    private fun signedUp(handle: String, referee: String) = runBlocking {
        // Goes through the app's own sign-up so the stored row and its referral are written the
        // way the app writes them. The referee is passed with a leading @.
        VaultApp.instance.auth.signUp(handle, handle, "Doe", "$handle-${System.nanoTime()}@vault.local", null, null, "@$referee")
    }

    /** Signs in as the admin and opens the console's [tab] from Settings. */
    private fun console(tab: String) {
        rule.signIn("root")
        rule.openTab("SETTINGS")
        rule.waitForText("Admin console")
        rule.tap("Admin console")
        // A tab label can match more than one node, so the first match is scrolled into view
        // before the click.
        rule.onAllNodesWithText(tab)[0].performScrollTo().performClick()
    }

    /**
     * Throws when no row in the table has that text value in the given column.
     */
    private fun row(table: String, key: String, value: String) = tables.rows(table).first { (it[key] as JsonPrimitive).content == value }
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content
    // Card buttons sit at the foot of clipped cards, often below the test window: tap them by their click action.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    // The SFU screen flips an edge before the backend answers: waits for the stored row.
    private fun stored(region: String, key: String, value: String) =
        waitFor("$region's $key never became $value") { row("sfu_edges", "region", region).text(key) == value }

    /**
     * Matches on a substring, so a figure embedded in a longer line still counts.
     */
    private fun shows(text: String) =
        waitFor("\"$text\" never showed") { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Waits in real time: the SFU screen's 12 s poll would run the test clock's timeout out at once.
    private fun waitFor(failure: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Each pass first advances the compose clock one frame so the UI keeps recomposing, then
        // asks done. The 20 ms sleep lets background work land between checks. The check fails
        // with the given message after 30 s of wall time.
        while (rule.mainClock.advanceTimeByFrame().let { !done() }) {
            check(System.currentTimeMillis() < end) { failure }
            Thread.sleep(20)
        }
    }

    // Rows at the foot of a tab's list: scrolled to as the list loads them.
    private fun scrollsTo(text: String) = rule.waitUntil(30_000) {
        // performScrollToNode throws while no matching child exists yet. runCatching turns each
        // attempt into a boolean, so waitUntil simply retries.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun aMemberWhoIsNotAnAdminHasNoEntry() {
        member("mallory")
        rule.signIn("mallory")
        rule.openTab("SETTINGS")
        // Waits for the store to know the role, so the absence check below cannot pass merely
        // because the role has not loaded. The Activity log wait ensures Settings has rendered.
        rule.waitUntil(30_000) { VaultApp.instance.chat.myRole == "member" }
        rule.waitForText("Activity log")
        rule.onNodeWithText("Admin console").assertDoesNotExist()
    }

    @Test fun dashboardShowsFiguresComputedFromStoredCalls() {
        val ann = member("ann", status = "pending")
        val now = Instant.now()
        // As the calls stand-in stores them: the caller's call_history row and the call's stages.
        fun call(caller: String, minutesAgo: Long, media: Boolean, type: String = "audio") {
            val cid = "c${System.nanoTime()}"
            tables.insert("call_history", buildJsonObject {
                put("user_id", caller); put("call_id", cid); put("type", type); put("direction", "outbound"); put("other_handle", "root")
                put("started_at", now.minusSeconds(minutesAgo * 60).toString()); put("ended_at", now.toString()); put("end_reason", "hangup"); put("duration_secs", 60)
            })
            tables.insert("call_stages", buildJsonObject { put("p_call_id", cid); put("p_stage", "sfu_joined"); put("p_detail", buildJsonObject { put("sfu", "eu") }) })
            tables.insert("call_stages", buildJsonObject { put("p_call_id", cid); put("p_stage", "media_flow"); put("p_detail", buildJsonObject { put("rx_delta", if (media) 40 else 0) }) })
        }
        // Two calls by the pending member carry media and the admin's call has rx_delta 0, so 2 of
        // 3 have media, which rounds to 67%. Every call lasts 60 s. Only the pending member's two
        // calls render with the arrow text asserted below.
        call(ann, 10, true); call(ann, 90, true, "video"); call(root, 120, false)
        console("DASHBOARD")
        shows("2 of 3 with media")
        rule.onNodeWithText("67%").assertExists()
        rule.onNodeWithText("60s").assertExists()
        rule.onAllNodesWithText("@ann → @root").assertCountEquals(2)
    }

    @Test fun sfuDrainAndReArmARegionAndTheLastRegionNeedsAReason() {
        for ((region, armed) in listOf("eu" to true, "us" to true)) tables.insert("sfu_edges", buildJsonObject {
            put("region", region); put("label", region.uppercase()); put("host", "$region.sfu.local"); put("armed", armed); put("accepting", true)
        })
        // The order matters. EU is drained through its ACCEPT badge and re-accepted, then EU is
        // disarmed. Last, US is disarmed; as the only region left in rotation, it needs a reason.
        console("SFU")
        shows("2 of 2 in rotation")
        rule.onAllNodesWithText("ACCEPT")[0].tap()              // drain EU
        shows("DRAINING")
        stored("eu", "accepting", "false")
        shows("REJECT")
        rule.onAllNodesWithText("REJECT")[0].tap()              // take new calls again
        shows("2 of 2 in rotation")
        stored("eu", "accepting", "true")
        rule.onAllNodesWithText("ARMED")[0].tap()               // disarm EU: US stays
        shows("1 of 2 in rotation")
        stored("eu", "armed", "false")
        // With EU disarmed only one ARMED badge remains, so the single-node lookup finds US.
        rule.onNodeWithText("ARMED").tap()                      // US is the last one
        shows("US is the only SFU still in rotation")
        rule.onNodeWithText("Disarm anyway").performClick()
        shows("A reason is required")
        // The refused disarm must leave the stored row armed.
        assertEquals("true", row("sfu_edges", "region", "us").text("armed"))
        rule.onNodeWithText("ARMED").tap()
        rule.onNode(hasSetTextAction()).performTextInput("maintenance")
        rule.onNodeWithText("Disarm anyway").performClick()
        shows("0 of 2 in rotation")
        shows("maintenance")
        assertEquals("false", row("sfu_edges", "region", "us").text("armed"))
        // Exactly four audit actions, read from the last row back: one per successful toggle and
        // none for the refused attempt.
        assertEquals(listOf("disarm", "disarm", "accept", "reject"), tables.rows("sfu_control_audit").reversed().map { it.text("action") })
    }

    @Test fun userGraphOpensInItsWebViewAndSelectingANodeShowsIt() {
        signedUp("ann", "root"); member("bob", referral = "ann", status = "blocked")
        console("GRAPH")
        // The admin, the member signed up under it and the member referred by that one make three
        // members and two referral links.
        shows("3 members · 2 invites")
        // Walks the view tree level by level from the decor view, stopping when a level has no
        // children. It takes the first WebView found on any level.
        val web = generateSequence(listOf<View>(rule.activity.window.decorView)) { level -> level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<WebView>().first()
        assertEquals("file:///android_asset/admin_graph.html", shadowOf(web).lastLoadedUrl)
        // Calls the registered JavaScript bridge directly by reflection with a select message for
        // the signed-up member, as the page's script would.
        val bridge = shadowOf(web).getJavascriptInterface("VaultGraph")
        bridge.javaClass.getMethod("onMessage", String::class.java).invoke(bridge, """{"type":"select","id":"ann"}""")
        shows("@ann")
        // That member invited one member and has no contacts.
        rule.onNodeWithText("invited 1 · contacts 0").assertExists()
    }

    @Test fun catalogueListsModelsAndRetiresOne() {
        // Two listed models with sort orders 0 and 1, each labelled from its capitalised model id.
        for ((i, id) in listOf("fast", "deep").withIndex()) tables.insert("model_catalog", buildJsonObject {
            put("provider", "acme"); put("model_id", id); put("label", "Acme ${id.replaceFirstChar(Char::uppercase)}"); put("status", "listed")
            put("listable", true); put("watch_hold", false); put("credit_cost", 2); put("is_free", false); put("sort_order", i)
        })
        console("CATALOGUE")
        shows("Acme Deep")
        rule.onNodeWithText("Acme Deep").performClick()
        // The card's RETIRE button opens a confirmation whose Retire button commits. The audit
        // line ends up at the list's foot, hence scrollsTo below.
        rule.onNodeWithText("RETIRE").tap()
        rule.onNodeWithText("Retire").tap()
        shows("RETIRED (1)")
        assertEquals("retired", row("model_catalog", "model_id", "deep").text("status"))
        scrollsTo("@root retire acme/deep listed → retired")
    }

    @Test fun creditsLedgerListsRowsAndAGrantRaisesTheMembersWallet() {
        val ann = member("ann")
        tables.insert("credit_buckets", buildJsonObject { put("member_handle", "ann"); put("source", "promo"); put("remaining", 10) })
        console("CREDITS")
        // The first text field takes the handle to load and the second the amount.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("ann")
        rule.onNodeWithText("LOAD").tap()
        shows("@ann · balance 10")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("25")
        rule.onNodeWithText("REFUND").tap()
        rule.onNodeWithText("GRANT").tap()
        // The 25 granted on top of the 10-credit bucket gives 35.
        shows("@ann · balance 35")
        scrollsTo("+25")
        // The newest ledger row names the admin who granted it as its source.
        assertEquals("admin:root", tables.rows("credit_ledger").last().text("source"))
        // ann's own wallet, as her credit pill asks for it, holds the grant.
        val wallet = runBlocking {
            // Asks the credits RPC with the member's own access token rather than the admin's
            // session, so the check sees the wallet as the member does.
            SupabaseAPI.http.post("${VaultConfig.supabaseURL}/rest/v1/rpc/vault_my_credits") {
                header("apikey", StubBackend.ANON_KEY); header("Authorization", "Bearer ${StubBackend.auth.accessToken(ann)}")
                contentType(ContentType.Application.Json); setBody("{}")
            }.bodyAsText()
        }
        assertEquals("""[{"credits_remaining":35}]""", wallet)
    }

    @Test fun membersListFilterSearchApproveSuspendReinstateDeleteAndCopyACode() {
        signedUp("ann", "root")
        // The invite code is written straight into the table so the copy step at the end has a
        // known value.
        tables.update("members", { it.text("handle") == "ann" }, buildJsonObject { put("invite_code", "ANN-7") })
        val bob = member("bob")
        tables.insert("push_subscriptions", buildJsonObject { put("auth_user_id", bob); put("token", "bob-token") })
        console("MEMBERS")
        // Only the signed-up member starts pending; once it is approved, it and the two members
        // created approved make three.
        shows("PENDING (1)")
        rule.onNodeWithText("PENDING (1)").performClick()
        shows("Referred by root")
        rule.onNodeWithText("Approve").tap()
        shows("APPROVED (3)")
        assertEquals("approved", row("members", "handle", "ann").text("status"))
        rule.onNodeWithText("ALL (3)").performClick()
        // Filtering on the handle leaves one card, so Suspend, Reinstate and Delete each match a
        // single button.
        rule.onNode(hasSetTextAction()).performTextInput("bob")
        rule.onNodeWithText("Suspend").tap()
        shows("Reinstate")
        assertEquals("blocked", row("members", "handle", "bob").text("status"))
        rule.onNodeWithText("Reinstate").tap()
        shows("Suspend")
        rule.onNodeWithText("Delete").tap()
        // The card's own Delete opens a dialog. This second Delete is restricted to the dialog so
        // it cannot match the card's button again.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        shows("No members.")
        assertEquals(listOf("ann", "root"), tables.rows("members").map { it.text("handle") }.sortedBy { it })
        // Deleting the member also removes its push subscriptions.
        assertEquals(0, tables.rows("push_subscriptions").count { it.text("auth_user_id") == bob })
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("ann")
        // COPY puts the remaining card's invite code on the clipboard, read back through the
        // activity's ClipboardManager.
        rule.onNodeWithText("COPY").tap()
        shows("COPIED ✓")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("ANN-7", clip.getItemAt(0).text.toString())
    }
}
