package com.melrazo.app.settings

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.field
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import com.melrazo.stub.backend.str
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings tab's own jobs, from the launch of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    companion object {
        /**
         * Runs once before any test of the class, ahead of the rule that launches the activity.
         */
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    /**
     * Launches a fresh MainActivity for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The member row must exist before sign-in. Waiting for the handle makes sure the tab has
     * loaded before any tap.
     */
    private fun openSettingsAs(handle: String) {
        StubBackend.createMember(handle)
        compose.signIn(handle)
        compose.openTab("SETTINGS")
        compose.waitForText("@$handle")
    }

    /**
     * single throws unless exactly one members row has the handle.
     */
    private fun member(handle: String) = StubBackend.tables.rows("members").single { it.str("handle") == handle }
    /**
     * Requiring a dialog ancestor keeps this from matching any editable field outside the dialog.
     */
    private val dialogField get() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test
    fun renameTheHandleAndAnEmptyOrTakenHandleIsRefused() {
        // The handle must already belong to another member so the second attempt is refused.
        StubBackend.createMember("set_taken")
        openSettingsAs("set_rita")
        compose.tap("Rename handle")
        dialogField.performTextReplacement("")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("A handle is 3 to 20 letters")
        dialogField.performTextReplacement("set_taken")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("That handle is taken.")
        // The input has a leading @ and capital letters, yet the expected handle is set_rita2, so
        // the app drops the @ and lowercases the input.
        dialogField.performTextReplacement("@Set_Rita2")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Your handle is now @set_rita2.")
        compose.onNodeWithText("@set_rita2").assertExists()
        // The old handle must leave no row behind, so the rename changes the row rather than
        // adding one.
        assertEquals(emptyList<Any>(), StubBackend.tables.rows("members").filter { it.str("handle") == "set_rita" })
    }

    @Test
    fun copyMyConnectLink() {
        openSettingsAs("set_carl")
        compose.tap("Copy my connect link")
        compose.waitForText("Connect link copied.")
        // Reads the first clip item straight from the system clipboard; the !! fails the test if
        // nothing was copied.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("https://app.example/?connect=set_carl", clip)
    }

    @Test
    fun discoverableByPhoneTurnsOnAndOff() {
        openSettingsAs("set_dina")
        // Reads the stored flag as JSON text, so it reads "true" or "false" to compare with "$on",
        // or null if the column is absent.
        val discoverable = { member("set_dina")["discoverable_by_phone"]?.toString() }
        // The switch moves once the backend has answered, so the second tap waits for it.
        fun toggleTo(on: Boolean) {
            compose.onNode(isToggleable()).performClick()
            // For on, this waits up to 30 seconds until some toggleable node reports the on state;
            // for off, until one reports off.
            compose.waitUntil(30_000) { compose.onAllNodes(if (on) isOn() else isOff()).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("$on", discoverable())
        }
        toggleTo(true)
        toggleTo(false)
    }

    @Test
    fun verifyAnEmailWithItsCode() {
        openSettingsAs("set_vera")
        compose.tap("Verify e-mail")
        compose.field("e-mail").performTextInput("vera@mail.example")
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("Enter the code we sent to vera@mail.example.")
        compose.field("Code").performTextInput(AppStart.codeSentTo("vera@mail.example"))
        compose.onNodeWithText("Verify").performClick()
        // The e-mail must first be stored on the member's row, and then the dialog must close.
        compose.waitUntil(30_000) { member("set_vera").str("email") == "vera@mail.example" }
        compose.waitUntil(30_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }
}
