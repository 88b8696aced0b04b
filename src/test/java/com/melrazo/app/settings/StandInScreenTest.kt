package com.melrazo.app.settings

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.openTab
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import kotlinx.serialization.json.JsonObject
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A member of the stand-in backend signs in on MainActivity and opens a settings screen by taps. */
abstract class StandInScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun member(handle: String) = StubBackend.createMember(handle)

    /** [handle] signs in and taps [entry] on the Settings tab. */
    fun openSettings(handle: String, entry: String) {
        member(handle)
        rule.signIn(handle)
        rule.openTab("SETTINGS")
        rule.tap(entry)
    }

    /** [handle] signs in and taps [entry] in the Chats tab's contacts picker. */
    fun openContacts(handle: String, entry: String) {
        member(handle)
        rule.signIn(handle)
        rule.onNodeWithContentDescription("Contacts").performClick()
        rule.waitForText(entry)
        rule.onNodeWithText(entry).performClick()
    }

    fun rows(table: String, where: (JsonObject) -> Boolean = { true }) = StubBackend.tables.rows(table).filter(where)

    fun clipboard() = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /** The page the app sent to the browser (the app's permission requests are passed over). */
    fun openedPage(): String {
        var page: Intent? = null
        waitFor { generateSequence { shadowOf(rule.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { page = it } != null }
        return page!!.data.toString()
    }

    fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000, condition)

    fun waitForText(text: String) = rule.waitForText(text)
}
