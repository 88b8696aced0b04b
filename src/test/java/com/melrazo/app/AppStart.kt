package com.melrazo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melrazo.app.chat.ChatStore
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import kotlinx.serialization.json.jsonPrimitive

/**
 * For job tests that run from the start (a rule on MainActivity): the host's part, and the user's
 * own sign-in on the first screen with the code the stand-in logged.
 */
object AppStart {
    fun host() { StubBackend.start(); AndroidKeyStoreProvider.install() }

    /**
     * The chat store of the app an earlier test signed in on. Robolectric never ends that app's
     * process, so its loops would go on under the next member's token: it goes to the background,
     * as a process leaving would.
     */
    private var previous: ChatStore? = null

    fun retirePrevious() {
        previous?.takeIf { it !== VaultApp.instance.chat }?.onAppBackground()
        previous = VaultApp.instance.chat
    }

    fun codeSentTo(to: String) = StubBackend.log.last { it.startsWith("$to:") }.substringAfterLast(' ')
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 60_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Signs in as [handle], a member the stand-in holds, and waits for the tabs. */
fun ComposeTestRule.signIn(handle: String) {
    AppStart.retirePrevious()
    waitForText("SEND CODE")
    field("Handle").performTextInput(handle)
    tap("SEND CODE")
    waitForText("ENTER THE CODE")
    val member = StubBackend.tables.rows("members").single { it["handle"]!!.jsonPrimitive.content == handle }
    val to = member["phone"]?.jsonPrimitive?.contentOrNullSafe() ?: member["email"]!!.jsonPrimitive.content
    field("Code").performTextReplacement(AppStart.codeSentTo(to))
    tap("SIGN IN")
    waitForText("SETTINGS")
}

/** Opens a tab of the signed-in app by its label (CHATS, CALLS, CHANNELS, AI, SETTINGS). */
fun ComposeTestRule.openTab(label: String) = onNodeWithText(label).performClick()

private fun kotlinx.serialization.json.JsonPrimitive.contentOrNullSafe() = if (isString) content else null
