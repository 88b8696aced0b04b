package com.melrazo.app.chat

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import com.melrazo.app.AppStart
import com.melrazo.app.MainActivity
import com.melrazo.app.signIn
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The process going to the background and back, through VaultApp's own ProcessLifecycleOwner
 * observer. A class of its own: androidx.startup initializes once a process, for its first app.
 */
@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = AppStart.host()
    }

    /** The host's part at the process start: the manifest's start-up provider, which Robolectric does not create. */
    @get:Rule(order = 0) val startup = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(InitializationProvider::class.java) }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val m = OtherMembers(compose)

    @Test
    fun backgroundPausesTheRuntimeAndForegroundResumesIt() {
        val alice = m.member("alice")
        compose.signIn(alice)
        fun seen() = StubBackend.tables.rows("presence").firstOrNull { it.str("handle") == alice }
        m.until("the first heartbeat") { seen() != null }
        // The process stops 700 ms after its last activity does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        // A heartbeat already under way may still land: clear until a second passes with none.
        val quiet = (1..5).any { StubBackend.tables.delete("presence") { it.str("handle") == alice }; Thread.sleep(1_000); seen() == null }
        assertTrue("no heartbeat while in the background", quiet)
        val polls = StubBackend.tables.rows("release_outcomes").size
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        m.until("the heartbeat after foreground") { seen() != null }
        m.until("a sync poll after foreground") { StubBackend.tables.rows("release_outcomes").size > polls }
    }
}
