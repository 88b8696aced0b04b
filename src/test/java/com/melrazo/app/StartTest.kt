/*
 * Checks that a fresh launch of MainActivity under Robolectric lands on the signed-out sign-in
 * screen. The backend is started and the key store provider installed once for the class.
 */
package com.melrazo.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.keystore.AndroidKeyStoreProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start signed out: MainActivity through the manifest's VaultApp reaches the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun host() { StubBackend.start(); AndroidKeyStoreProvider.install() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsSignedOutOnTheSignInScreen() {
        // The long timeout covers app start-up. Once SEND CODE shows, the login label on the same
        // screen needs only the short 5 s wait.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("SEND CODE").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Member login").fetchSemanticsNodes().isNotEmpty() }
    }
}
