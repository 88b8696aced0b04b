/*
 * Drives the AI tab end to end through MainActivity's compose UI, with StubBackend's tables as the
 * backend. Each test inserts its rows, signs a fresh member in and then taps and types. It checks
 * both the screen and the rows the app writes back. The topics are session archive and resume,
 * provider locking by credit balance, concierge and agent replies, saved model and thinking
 * choices, the in-app WebView's origin rule, and credit charges with expired buckets.
 */
package com.melrazo.app.chat

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.UUID

/** The AI jobs from the start: signed in on MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    companion object {
        /**
         * Runs once before any test in the class, ahead of the compose rule launching
         * MainActivity.
         */
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance per test, so each test gets its own handle, and the rows keyed
     * by it belong to that test alone.
     */
    private val handle = "ai_${UUID.randomUUID().toString().take(6)}"

    /**
     * The member and the signup credit bucket go in before signIn, so the first balance the app
     * reads already counts them.
     */
    private fun signedIn(credits: Int) {
        StubBackend.createMember(handle)
        StubBackend.tables.insert("credit_buckets", buildJsonObject { put("member_handle", handle); put("source", "signup"); put("remaining", credits) })
        compose.signIn(handle)
    }

    /** Scrolls the AI tab's list to a provider's row and taps [text] there. */
    private fun tapInList(text: String) {
        // performScrollToNode throws while the list or the row is not there yet. runCatching turns
        // that into false, so waitUntil keeps retrying for up to 30 s.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * The default expected reply is built from the sent text. The model test passes its own reply,
     * which also names the model and the thinking level.
     */
    private fun ask(text: String, reply: String = "Stand-in reply to \"$text\"") {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText(reply)
    }

    @Test fun theAiTabShowsProvidersLocksThoseBeyondTheBalanceAndResumesOrArchivesSessions() {
        // The row id is the conversation id's last colon-separated part, the UUID. created_at is
        // moved back by daysAgo × 86 400 s, so 3 days is 259 200 s.
        fun session(daysAgo: Long) = "ai:perplexity:${UUID.randomUUID()}".also { cid ->
            StubBackend.tables.insert("ai_sessions", buildJsonObject {
                put("id", cid.substringAfterLast(':')); put("owner_handle", handle); put("provider_handle", "perplexity")
                put("conversation_id", cid); put("created_at", Instant.now().minusSeconds(daysAgo * 86_400).toString())
            })
        }
        val older = session(3)
        val newer = session(0)
        // Only the older session gets a message, so resuming it can be told apart by showing that
        // text.
        StubBackend.tables.insert("messages", buildJsonObject { put("conversation_id", older); put("sender_handle", "perplexity"); put("ciphertext", "an earlier answer") })
        signedIn(credits = 0)
        compose.openTab("AI")
        // "Archive" appears on session rows, so waiting for it waits for the sessions to load.
        compose.waitForText("Archive")
        // Perplexity is free; ChatGPT needs credits the member lacks.
        assertEquals(1, compose.onAllNodesWithContentDescription("ChatGPT").fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodesWithContentDescription("Locked").fetchSemanticsNodes().isNotEmpty())
        assertEquals(1, compose.onAllNodesWithText("New chat").fetchSemanticsNodes().size)

        // The test expects the first Archive button to belong to the newer session, as the next
        // wait checks on its row.
        compose.onAllNodesWithText("Archive")[0].performClick()
        compose.waitUntil(30_000) { StubBackend.tables.rows("ai_sessions").first { it.str("conversation_id") == newer }["archived"] == JsonPrimitive(true) }
        // With the newer session archived, one Archive button is left, for the older one. Its
        // "Chat of" row then reopens it with its history.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Archive").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Chat of", substring = true).performClick()
        compose.waitForText("an earlier answer")
    }

    @Test fun theConciergeFromTheChatListAndAnAgentFromTheAiTabAnswer() {
        signedIn(credits = 5)
        // The Concierge is reached from the chat list. Back returns there before the AI tab is
        // opened.
        compose.tap("Concierge")
        ask("hello there")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.openTab("AI")
        tapInList("Lawyer")
        ask("is this legal")
    }

    @Test fun aPickedModelAndThinkingLevelAreSavedAndUsedOnTheNextMessage() {
        signedIn(credits = 10)
        compose.openTab("AI")
        tapInList("ChatGPT")
        compose.waitForText("Chatgpt standard")
        // Clicking the current model label opens the picker with the model list and its controls.
        compose.onNodeWithText("Chatgpt standard").performClick()
        // The length control has a min above 1 and no max: its slider runs from the min upwards.
        compose.waitForText("1,024 tok")
        // The option label carries the price. Waiting for the ai_model_prefs row proves the pick
        // was saved before the thinking level is changed.
        compose.tap("Chatgpt pro · 5 cr")
        compose.waitUntil(30_000) { StubBackend.tables.rows("ai_model_prefs").any { it.str("owner_handle") == handle && it.str("model_id") == "chatgpt-pro" } }
        compose.tap("high")
        compose.onNodeWithText("Chatgpt pro").performClick()
        // The reply names both the model and the thinking level, so both choices reached the
        // message that was sent.
        ask("hi", reply = "Stand-in reply to \"hi\" (model chatgpt-pro, thinking high)")
    }

    @Test fun aProviderSiteOpensInTheInAppWebViewAndStaysOnItsFirstOrigin() {
        signedIn(credits = 0)
        compose.openTab("AI")
        tapInList("Open site")
        // Walks the view tree level by level: each level's ViewGroup children form the next level.
        // ifEmpty { null } ends the sequence at the first level with no children, and flatten
        // yields every view so the first WebView can be found.
        fun webView() = generateSequence(listOf<View>(compose.activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().firstOrNull()
        compose.waitUntil(30_000) { webView() != null }
        val web = webView()!!
        // Robolectric's shadow records the last URL handed to loadUrl.
        assertEquals("https://perplexity.example/", shadowOf(web).lastLoadedUrl)
        // A main-frame GET to another origin, built by hand so the client's decision can be called
        // directly.
        val elsewhere = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://elsewhere.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the client takes over the navigation, so the WebView does not load the other
        // origin.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, elsewhere))
    }

    @Test fun theCreditPillShowsTheBalanceAndTheCreditsScreenListsAnAiReplysCharge() {
        // An expired bucket, first in the wallet: it neither counts nor pays.
        StubBackend.tables.insert("credit_buckets", buildJsonObject {
            // The bucket expired 60 s ago. If it counted, the balance would read 4250, shown as
            // "4.3k" rather than "1.3k".
            put("member_handle", handle); put("source", "promo"); put("remaining", 3000); put("expires_at", Instant.now().minusSeconds(60).toString())
        })
        signedIn(credits = 1250)
        // 1250 is shown to one decimal of thousands as "1.3k". After one credit is charged, 1249
        // shows as "1.2k".
        compose.waitForText("1.3k")
        compose.openTab("AI")
        tapInList("Lawyer")
        ask("a question")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("1.2k")
        compose.onNodeWithText("1.2k").performClick()
        // The credits screen's spinner keeps the compose clock busy: wait in real time.
        for (text in listOf("1249 cr · no expiry", "lawyer-standard", "-1 cr")) {
            // Each text gets its own 30 s real-time deadline. Every pass advances the compose
            // clock 50 ms and sleeps 20 ms, so both frames and background work move on.
            val end = System.currentTimeMillis() + 30_000
            while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "the credits screen never showed \"$text\"" }
                compose.mainClock.advanceTimeBy(50); Thread.sleep(20)
            }
        }
        // The expired 3000-credit bucket must not be listed on the credits screen.
        compose.onNodeWithText("3000 cr", substring = true).assertDoesNotExist()
    }
}
