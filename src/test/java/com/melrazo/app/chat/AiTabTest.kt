package com.melrazo.app.chat

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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

/** The AI tab, its sessions, the provider site and the credit pill against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiTabTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var handle: String

    /** A signed-in member with [credits], and a store configured for it. */
    private fun member(credits: Int): ChatStore {
        handle = "ai_${System.nanoTime() % 1_000_000_000}"
        val user = StubBackend.auth.createUser("$handle@vault.local")
        StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", user.id) })
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(user.id))
        addCredits(credits)
        rule.mainClock.autoAdvance = false
        return ChatStore(rule.activity).also { it.myHandle = handle }
    }

    private fun addCredits(n: Int) = StubBackend.tables.insert("credit_buckets", buildJsonObject { put("member_handle", handle); put("remaining", n) })

    // The test clock moves a frame at a time, so the credit pill's 30 s poll cannot run it out.
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (rule.mainClock.advanceTimeByFrame().let { !done() }) {
            check(System.currentTimeMillis() < end) { "$what never happened" }
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = until(text) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun providersShowWithMarksThoseBeyondTheBalanceAreLockedAndSessionsResumeOrArchive() {
        val chat = member(credits = 0)
        val (older, newer) = runBlocking { chat.startAiSession("perplexity").also { Thread.sleep(5) } to chat.startAiSession("perplexity") }
        var opened: String? = null
        var creditsOpened = false
        rule.setContent { AITabScreen(chat, onOpenChat = { h, _, _ -> opened = h }, onOpenCredits = { creditsOpened = true }) }
        shows("Perplexity")
        shows("Buy credits")
        assertEquals(1, rule.onAllNodesWithContentDescription("ChatGPT").fetchSemanticsNodes().size)
        // Perplexity is free; ChatGPT needs credits the member lacks, so only Perplexity starts a chat.
        assertTrue(rule.onAllNodesWithContentDescription("Locked").fetchSemanticsNodes().isNotEmpty())
        assertEquals(1, rule.onAllNodesWithText("New chat").fetchSemanticsNodes().size)
        rule.onNodeWithText("ChatGPT").performClick()
        assertTrue(creditsOpened)

        shows("Archive")
        rule.onAllNodesWithText("Archive")[0].performClick()
        until("archive") { StubBackend.tables.rows("ai_sessions").first { it.str("id") == newer.id }["archived"] == JsonPrimitive(true) }
        until("one session") { rule.onAllNodesWithText("Archive").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Chat of", substring = true).performClick()
        assertEquals(older.conversation_id, opened)
    }

    @Test fun theProviderWebViewStaysOnItsFirstOrigin() {
        val first = Uri.parse("https://perplexity.example/")
        assertTrue(isInitialOrigin(first, Uri.parse("https://perplexity.example:443/search?q=x")))
        assertFalse(isInitialOrigin(first, Uri.parse("https://elsewhere.example/")))
        assertFalse(isInitialOrigin(first, Uri.parse("https://perplexity.example:8443/")))
    }

    @Test fun theCreditPillShowsTheBalanceAndOpensCredits() {
        member(credits = 1250)
        var opened = false
        rule.setContent { CreditPill(onClick = { opened = true }) }
        shows("1.3k")
        rule.onNodeWithText("1.3k").performClick()
        assertTrue(opened)
    }

    @Test fun aModelPreferenceIsKeptOnlyWhenTheServerAcceptsIt() = runBlocking {
        member(credits = 3)
        val (standard, pro) = loadAiModels("chatgpt")
        val confirmed = mutableStateOf<String?>("chatgpt-standard")
        val selected = mutableStateOf<String?>("chatgpt-pro")
        val busy = mutableStateOf(true)
        // The pro model costs more than the balance: refused, so the selection goes back.
        setModelPref("chatgpt", pro, "chatgpt-standard", confirmed, selected, busy)
        assertEquals("chatgpt-standard" to "chatgpt-standard", confirmed.value to selected.value)
        assertFalse(busy.value)
        addCredits(10)
        setModelPref("chatgpt", pro, "chatgpt-standard", confirmed, selected, busy)
        assertEquals("chatgpt-pro", confirmed.value)
        assertEquals("chatgpt-pro", resolveAiModel("chatgpt"))
        assertEquals("chatgpt-standard", standard.model_id)
    }
}
