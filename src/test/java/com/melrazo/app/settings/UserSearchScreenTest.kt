/*
 * Searches members by handle from the contacts picker. Two members match a mixed-case query with a
 * leading @. The one who is not yet a contact offers Connect, which writes a pending request. The
 * one who is already a two-way contact offers Open chat, which opens a chat naming them.
 */
package com.melrazo.app.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class UserSearchScreenTest : StandInScreenTest() {
    @Test
    fun findsByHandleSendsARequestAndOpensAConnectedChat() {
        member("us_bobby"); member("us_bobcat")
        // Rows both ways make us_bobcat a connected contact of us_ann; us_bobby has no contact
        // rows.
        for ((a, b) in listOf("us_ann" to "us_bobcat", "us_bobcat" to "us_ann"))
            StubBackend.tables.insert("contacts", buildJsonObject { put("owner_handle", a); put("handle", b); put("status", "offline") })
        openContacts("us_ann", "Find someone by @handle")
        rule.onNodeWithText("Search by @handle").assertExists()

        // The query has an @ and capitals but still finds both members, so the search drops the @
        // and ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("@US_bob")
        waitForText("2 members found.")
        // There is only one Connect button, because us_bobcat, already a contact, shows Open chat
        // instead.
        rule.onNodeWithText("Connect").performClick()
        waitForText("Request sent to @us_bobby.")
        rule.onNodeWithText("Requested").assertExists()
        // Connect stores the request as pending, and the button changes to Requested.
        assertEquals("pending", rows("connection_requests") { it.str("from_handle") == "us_ann" && it.str("to_handle") == "us_bobby" }.single().str("status"))

        rule.onNodeWithText("Open chat").performClick()
        waitForText("Message")
        // The chat that opens names us_bobcat.
        rule.onNodeWithText("us_bobcat", substring = true).assertExists()
    }
}
