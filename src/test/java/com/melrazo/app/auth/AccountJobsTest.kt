package com.melrazo.app.auth

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrazo.app.VaultApp
import com.melrazo.app.push.PushTokenRegistry
import com.melrazo.app.push.VaultMessagingService
import com.melrazo.app.ui.theme.VaultTheme
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() { StubBackend.start(); AndroidKeyStoreProvider.install() }
    }

    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<VaultApp>()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitSignedIn(handle: String) = compose.waitUntil(15_000) { (app.auth.state.value as? AuthState.SignedIn)?.handle == handle }
    private fun codeSentTo(to: String) = StubBackend.log.last { it.startsWith("$to:") }.substringAfterLast(' ')
    private fun member(handle: String) = StubBackend.tables.rows("members").single { it["handle"]!!.jsonPrimitive.content == handle }
    private fun pushTokens() = StubBackend.tables.rows("push_subscriptions").map { it["token"]!!.jsonPrimitive.content to it["auth_user_id"]!!.jsonPrimitive.content }

    private fun enterCode(code: String) {
        field("Code").performTextReplacement(code)
        click("SIGN IN")
    }

    private fun securePrefs() = EncryptedSharedPreferences.create(
        app, "vault.secure", MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The session a previous run of the app left on the device. */
    private fun storeSession(access: String, refresh: String) =
        securePrefs().edit().putString("access_token", access).putString("refresh_token", refresh).commit()

    private fun signedInFromStore(handle: String): String {
        val uid = member(handle)["auth_user_id"]!!.jsonPrimitive.content
        val session = StubBackend.auth.session(uid)
        storeSession(session["access_token"]!!.jsonPrimitive.content, session["refresh_token"]!!.jsonPrimitive.content)
        runBlocking { app.prepareChatRuntime() }
        return uid
    }

    @Test
    fun signInWithAHandleByCodeAndAWrongCodeStays() {
        StubBackend.createMember("sia", phone = "+15550100001")
        compose.setContent { VaultTheme { SignInScreen(app.auth) } }
        field("Handle").performTextInput("sia")
        click("SEND CODE")
        waitFor("ENTER THE CODE")
        enterCode("000000")
        waitFor("Code didn't match. Try again or request a new one.")
        compose.onNodeWithText("ENTER THE CODE").assertExists()
        enterCode(codeSentTo("+15550100001"))
        waitSignedIn("sia")
    }

    @Test
    fun signUpWithReferralAndAnEmptyRequiredFieldIsRefused() {
        StubBackend.createMember("rita")
        compose.setContent { VaultTheme { SignInScreen(app.auth) } }
        click("Create account")
        field("Handle").performTextInput("newbie")
        field("First name").performTextInput("New")
        field("Last name").performTextInput("Bee")
        field("Email").performTextInput("newbie@example.com")
        field("Phone number").performTextInput("555 010 0002")
        click("CREATE & SEND CODE")
        waitFor("Referee handle is required.")
        field("Referee handle").performTextInput("@rita")
        click("CREATE & SEND CODE")
        waitFor("ENTER THE CODE")
        enterCode(codeSentTo("newbie@example.com"))
        waitSignedIn("newbie")
        assertEquals("+15550100002", member("newbie")["phone"]!!.jsonPrimitive.content)
        assertEquals("rita", member("newbie")["referred_by"]!!.jsonPrimitive.content)
    }

    @Test
    fun restartWithAStoredSessionIsSignedIn() {
        StubBackend.createMember("rosa")
        signedInFromStore("rosa")
        assertEquals("rosa", (app.auth.state.value as AuthState.SignedIn).handle)
    }

    @Test
    fun restartWithARejectedRefreshSignsOutAndWipesTheTokens() {
        val uid = StubBackend.createMember("remy")["auth_user_id"]!!.jsonPrimitive.content
        storeSession(StubBackend.auth.accessToken(uid, -60), "revoked-refresh-token")
        runBlocking { app.auth.bootstrap() }
        assertEquals(AuthState.SignedOut, app.auth.state.value)
        assertNull(securePrefs().getString("refresh_token", null))
    }

    @Test
    fun signOutWipesTokensAndUnregistersThePushToken() {
        StubBackend.createMember("olga")
        val uid = signedInFromStore("olga")
        PushTokenRegistry.cache(app, "token-olga")
        runBlocking { PushTokenRegistry.uploadIfPossible(app, "token-olga", "olga") }
        assertEquals(listOf("token-olga" to uid), pushTokens().filter { it.first == "token-olga" })
        runBlocking { app.auth.signOut() }
        assertEquals(AuthState.SignedOut, app.auth.state.value)
        assertNull(securePrefs().getString("access_token", null))
        assertEquals(emptyList<Pair<String, String>>(), pushTokens().filter { it.first == "token-olga" })
    }

    @Test
    fun pushNewTokenIsUploadedAndAMessagePostsANotification() {
        StubBackend.createMember("pia")
        val uid = signedInFromStore("pia")
        val service = Robolectric.setupService(VaultMessagingService::class.java)
        service.onNewToken("token-pia")
        assertEquals(listOf("token-pia" to uid), pushTokens().filter { it.first == "token-pia" })
        service.onMessageReceived(RemoteMessage.Builder("vault@fcm").addData("title", "@bob").addData("body", "Hi").build())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("@bob", posted.extras.getString(Notification.EXTRA_TITLE))
    }
}
