/*
 * Checks the Activity log settings screen for act_amy, using helpers inherited from the base
 * class: rows, openSettings, waitFor, waitForText and rule. Three log rows are seeded, one is
 * deleted from the list, and then everything is cleared through the confirmation dialog. Each step
 * is checked against the stored activity_log rows as well as the screen.
 */
package com.melrazo.app.settings

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ActivityLogScreenTest : StandInScreenTest() {
    @Test
    fun listsDeletesOneAndClearsAll() {
        // With i from 0 to 2, the rows are 60, 120 and 180 seconds old, so "AI request" is the
        // newest.
        listOf("ai" to "AI request", "call_audio" to "Call with @bob", "credit" to "Credits added").forEachIndexed { i, (kind, title) ->
            StubBackend.tables.insert("activity_log", buildJsonObject {
                put("owner_handle", "act_amy"); put("kind", kind); put("item_id", "$i"); put("title", title)
                put("occurred_at", Instant.now().minusSeconds(60L * (i + 1)).toString()); put("icon_key", kind)
            })
        }
        val mine = { rows("activity_log") { it.str("owner_handle") == "act_amy" } }
        openSettings("act_amy", "Activity log")
        waitForText("Credits added")
        rule.onNodeWithText("Call with @bob").assertExists()

        // The first Delete button is expected to remove "AI request", the newest row.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitFor { mine().size == 2 }
        rule.onNodeWithText("AI request").assertDoesNotExist()

        rule.onNodeWithText("Clear all").performClick()
        // Taps the "Clear all" inside the dialog, not the button on the screen that opened it.
        rule.onNode(hasText("Clear all") and hasAnyAncestor(isDialog())).performClick()
        // The rows leave the screen at once; the store is cleared by the call that follows.
        waitFor { mine().isEmpty() }
        waitForText("No activity yet.")
    }
}
