package com.melrazo.app.settings

import android.app.Application
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.ui.theme.VaultTheme
import com.melrazo.stub.backend.StubBackend
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric

/** A member signed in on the stand-in backend, and a settings screen shown in an activity. */
abstract class StandInScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { StubBackend.start() }
    }

    @get:Rule val rule = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun member(handle: String): String {
        val user = StubBackend.auth.createUser("$handle@vault.local")
        StubBackend.tables.insert("members", buildJsonObject { put("handle", handle); put("role", "member"); put("auth_user_id", user.id) })
        return user.id
    }

    fun signIn(handle: String): ChatStore {
        SupabaseAPI.setBearerToken(StubBackend.auth.accessToken(member(handle)))
        return ChatStore(app).apply { myHandle = handle }
    }

    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { VaultTheme { content() } } }

    fun rows(table: String, where: (JsonObject) -> Boolean = { true }) = StubBackend.tables.rows(table).filter(where)

    fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000, condition)

    fun waitForText(text: String) = waitFor { rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
