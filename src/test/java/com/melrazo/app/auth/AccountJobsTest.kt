/*
 * Robolectric tests that launch MainActivity against StubBackend and drive its Compose screens
 * through sign-in by code, sign-up, session restore, refresh failure, sign-out and push. Each test
 * first seeds the backend, and sometimes the encrypted "vault.secure" prefs, then calls start().
 * It then checks three things: the app's auth state, the backend's member and push_subscriptions
 * rows, and the stored tokens. AppStart.host() runs once before any test in the class.
 */
package com.melrazo.app.auth

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.VaultApp
import com.melrazo.app.field
import com.melrazo.app.openTab
import com.melrazo.app.push.VaultMessagingService
import com.melrazo.app.signIn
import com.melrazo.app.tap
import com.melrazo.app.waitForText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.createMember
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs from the launch of MainActivity: sign in, sign up, restore, sign out, push. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    /**
     * The empty rule launches no activity, so each test can seed backend rows and prefs before
     * start() launches MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<VaultApp>()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * single throws unless exactly one members row has this handle.
     */
    private fun member(handle: String) = StubBackend.tables.rows("members").single { it["handle"]!!.jsonPrimitive.content == handle }
    private fun uid(handle: String) = member(handle)["auth_user_id"]!!.jsonPrimitive.content
    /**
     * Returns the owner ids of every subscription row holding the token, so an empty list means it
     * was unregistered and listOf(uid) means exactly one owner.
     */
    private fun pushTokens(token: String) = StubBackend.tables.rows("push_subscriptions")
        .filter { it["token"]!!.jsonPrimitive.content == token }.map { it["auth_user_id"]!!.jsonPrimitive.content }

    /** The host's part of push: FCM hands the app's own service a new token or a message. */
    private fun pushService() = Robolectric.setupService(VaultMessagingService::class.java)

    /**
     * Replacement rather than input, so a second attempt overwrites the rejected code instead of
     * appending to it.
     */
    private fun enterCode(code: String) {
        compose.field("Code").performTextReplacement(code)
        compose.tap("SIGN IN")
    }

    /**
     * Opens the encrypted "vault.secure" prefs, so a test can plant a session before launch and
     * afterwards check that tokens were removed.
     */
    private fun securePrefs() = EncryptedSharedPreferences.create(
        app, "vault.secure", MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** The session a previous run of the app left on the device. */
    private fun storeSession(access: String, refresh: String) =
        securePrefs().edit().putString("access_token", access).putString("refresh_token", refresh).commit()

    @Test
    fun signInWithAHandleByCodeAndAWrongCodeStays() {
        StubBackend.createMember("sia", phone = "+15550100001")
        start()
        compose.waitForText("SEND CODE")
        compose.field("Handle").performTextInput("sia")
        compose.tap("SEND CODE")
        compose.waitForText("ENTER THE CODE")
        // A wrong code must show the mismatch message and leave the code screen up, not sign in.
        enterCode("000000")
        compose.waitForText("Code didn't match. Try again or request a new one.")
        compose.onNodeWithText("ENTER THE CODE").assertExists()
        enterCode(AppStart.codeSentTo("+15550100001"))
        compose.waitForText("SETTINGS")
        // The cast throws if the state is anything but SignedIn, so it doubles as a state check.
        assertEquals("sia", (app.auth.state.value as AuthState.SignedIn).handle)
    }

    @Test
    fun aResentCodeSaysWhereItWent() {
        StubBackend.createMember("edna")
        start()
        compose.waitForText("SEND CODE")
        compose.field("Handle").performTextInput("edna")
        compose.tap("SEND CODE")
        // edna was created without a phone, and the prompt reports the code as emailed.
        compose.waitForText("We emailed a 6-digit code")
        compose.tap("Resend code")
        compose.waitForText("Resent — check your inbox.")
    }

    @Test
    fun signUpWithReferralAndAnEmptyRequiredFieldIsRefused() {
        StubBackend.createMember("rita")
        start()
        compose.waitForText("Create account")
        compose.tap("Create account")
        compose.field("Handle").performTextInput("newbie")
        compose.field("First name").performTextInput("New")
        compose.field("Last name").performTextInput("Bee")
        compose.field("Email").performTextInput("newbie@example.com")
        compose.field("Phone number").performTextInput("555 010 0002")
        // The first submit leaves Referee handle empty and must be refused before any code is
        // sent.
        compose.tap("CREATE & SEND CODE")
        compose.waitForText("Referee handle is required.")
        // Entered with "@", but the referral stored below is "rita", and "555 010 0002" is stored
        // as "+15550100002".
        compose.field("Referee handle").performTextInput("@rita")
        compose.tap("CREATE & SEND CODE")
        compose.waitForText("ENTER THE CODE")
        enterCode(AppStart.codeSentTo("newbie@example.com"))
        compose.waitForText("SETTINGS")
        assertEquals("+15550100002", member("newbie")["phone"]!!.jsonPrimitive.content)
        assertEquals("rita", member("newbie")["referral"]!!.jsonPrimitive.content)
    }

    @Test
    fun restartWithAStoredSessionGoesStraightToTheTabs() {
        StubBackend.createMember("rosa")
        // A valid session issued by the stub, stored as if a previous run had left it.
        val session = StubBackend.auth.session(uid("rosa"))
        storeSession(session["access_token"]!!.jsonPrimitive.content, session["refresh_token"]!!.jsonPrimitive.content)
        start()
        compose.waitForText("SETTINGS")
        assertEquals("rosa", (app.auth.state.value as AuthState.SignedIn).handle)
    }

    @Test
    fun restartWithARejectedRefreshSignsOutAndWipesTheTokens() {
        StubBackend.createMember("remy")
        // A -60 lifetime gives an already-expired access token, so startup must refresh, and the
        // stub refuses "revoked-refresh-token".
        storeSession(StubBackend.auth.accessToken(uid("remy"), -60), "revoked-refresh-token")
        start()
        compose.waitForText("SEND CODE")
        assertEquals(AuthState.SignedOut, app.auth.state.value)
        // The rejected refresh must also clear the stored refresh token, not just show the sign-in
        // screen.
        assertNull(securePrefs().getString("refresh_token", null))
    }

    @Test
    fun aRefreshRejectedWhileSignedInSignsOutAndWipesTheTokens() {
        StubBackend.createMember("rhea")
        // The access token ends within the refresh loop's 5 minutes, so it refreshes after its 30 s floor.
        storeSession(StubBackend.auth.accessToken(uid("rhea"), 60), "revoked-refresh-token")
        start()
        // SETTINGS appears first because the access token is still valid, then SEND CODE once the
        // background refresh is rejected.
        compose.waitForText("SETTINGS")
        compose.waitForText("SEND CODE")
        assertEquals(AuthState.SignedOut, app.auth.state.value)
        assertNull(securePrefs().getString("refresh_token", null))
    }

    @Test
    fun signOutFromSettingsWipesTokensAndUnregistersThePushToken() {
        StubBackend.createMember("olga")
        // The token arrives before anyone signs in; the signed-in start uploads it.
        pushService().onNewToken("token-olga")
        start()
        compose.signIn("olga")
        // Polls up to 30 s until the token's only owner is olga, uploaded by the signed-in start.
        compose.waitUntil(30_000) { pushTokens("token-olga") == listOf(uid("olga")) }
        compose.openTab("SETTINGS")
        compose.tap("Sign out")
        compose.waitForText("SEND CODE")
        assertNull(securePrefs().getString("access_token", null))
        // An empty list means sign-out removed the subscription row on the backend.
        assertEquals(emptyList<String>(), pushTokens("token-olga"))
    }

    @Test
    fun pushNewTokenIsUploadedAndAMessagePostsANotification() {
        StubBackend.createMember("pia")
        start()
        compose.signIn("pia")
        // Here the member is already signed in, and the upload is checked at once, with no wait.
        pushService().onNewToken("token-pia")
        assertEquals(listOf(uid("pia")), pushTokens("token-pia"))
        // A data-only message carrying title and body.
        pushService().onMessageReceived(RemoteMessage.Builder("vault@fcm").addData("title", "@bob").addData("body", "Hi").build())
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // VaultApp.onCreate made the channel at the start.
        assertNotNull(notifications.getNotificationChannel(VaultMessagingService.CHANNEL_ID))
        // single fails unless exactly one notification was posted.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("@bob", posted.extras.getString(Notification.EXTRA_TITLE))
    }
}
