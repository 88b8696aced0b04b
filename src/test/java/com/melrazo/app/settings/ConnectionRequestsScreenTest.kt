package com.melrazo.app.settings

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ConnectionRequestsScreenTest : StandInScreenTest() {
    /**
     * single() fails the test if a pair has no request row or more than one, so each pair must be
     * inserted only once.
     */
    private fun status(from: String, to: String) =
        rows("connection_requests") { it.str("from_handle") == from && it.str("to_handle") == to }.single().str("status")

    @Test
    fun declineAndWithdrawSettleTheirRequestsAndAcceptOpensTheChat() {
        // The other members must exist before requests name them; cr_ann is created later by
        // openContacts.
        for (h in listOf("cr_carol", "cr_dave", "cr_erin")) member(h)
        for ((from, to) in listOf("cr_carol" to "cr_ann", "cr_dave" to "cr_ann", "cr_ann" to "cr_erin"))
            StubBackend.tables.insert("connection_requests", buildJsonObject { put("from_handle", from); put("to_handle", to); put("status", "pending") })
        openContacts("cr_ann", "Connection requests")
        waitForText("@cr_dave")
        // The count covers the two requests addressed to cr_ann; the one cr_ann sent to cr_erin
        // sits under the Outgoing tab.
        rule.onNodeWithText("Incoming · 2").assertExists()

        // Index 1 takes the second Decline button, and the assertion below ties it to cr_dave, so
        // the list must show cr_carol's request first.
        rule.onAllNodesWithText("Decline")[1].performClick()
        waitForText("Request declined.")
        assertEquals("declined", status("cr_dave", "cr_ann"))

        rule.onNodeWithText("Outgoing · 1").performClick()
        rule.onNodeWithText("Waiting for them to accept").assertExists()
        rule.onNodeWithText("Withdraw").performClick()
        // The Outgoing tab held only one request, so withdrawing it leaves that tab empty.
        waitForText("Nothing sent")
        assertEquals("cancelled", status("cr_ann", "cr_erin"))

        // After the decline, only cr_carol's request is still incoming, so the count reads 1 and
        // there is a single Accept button.
        rule.onNodeWithText("Incoming · 1").performClick()
        rule.onNodeWithText("Accept").performClick()
        waitForText("Message")
        rule.onNodeWithText("cr_carol", substring = true).assertExists()
        assertEquals("accepted", status("cr_carol", "cr_ann"))
        // Accepting must also write a contacts row owned by cr_ann that names cr_carol.
        assertTrue(rows("contacts") { it.str("owner_handle") == "cr_ann" }.any { it.str("handle") == "cr_carol" })
    }
}
