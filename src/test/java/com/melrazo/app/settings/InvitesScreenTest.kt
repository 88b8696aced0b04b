/*
 * Checks the My invites screen against the invites table. A code seeded with one use shows under
 * the USED section. Each New invite tap adds one REVOKE button, and copying a link must yield one
 * ending in a stored code. Regenerating must put exactly one new code on screen, and revoking
 * moves one invite into a REVOKED section, with a row flagged revoked in the table.
 */
package com.melrazo.app.settings

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import kotlinx.serialization.json.JsonPrimitive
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
class InvitesScreenTest : StandInScreenTest() {
    @Test
    fun createTwoCopyTheLinkRevokeOneAndTheSectionsFollow() {
        // With uses set to 1, this code shows as used and has no REVOKE button, so the REVOKE
        // counts below start from zero.
        StubBackend.tables.insert("invites", buildJsonObject { put("code", "USEDCODE"); put("issued_by_handle", "inv_amy"); put("uses", 1) })
        openSettings("inv_amy", "My invites")
        waitForText("USED (1)")
        rule.onNodeWithText("New invite").performClick()
        // Waiting for the count confirms the first invite exists before the second tap.
        waitFor { rule.onAllNodesWithText("REVOKE").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("New invite").performClick()
        waitFor { rule.onAllNodesWithText("REVOKE").fetchSemanticsNodes().size == 2 }

        rule.onAllNodesWithText("COPY LINK")[0].performClick()
        val link = clipboard()!!
        assertTrue(link, link.startsWith("https://app.example/?signup=1&ref=inv_amy&code="))
        // The code at the end of the link must be one of inv_amy's stored codes.
        assertTrue(rows("invites") { it.str("issued_by_handle") == "inv_amy" }.any { link.endsWith("code=" + it.str("code")) })

        // A lambda, so each call reads the table again and waitFor sees the change.
        val codes = { rows("invites") { it.str("issued_by_handle") == "inv_amy" }.map { it.str("code") }.toSet() }
        val before = codes()
        rule.onAllNodesWithText("REGENERATE")[0].performClick()
        waitFor { codes() != before }
        // single() fails if regenerating added more than one new code; the one new code must be
        // shown on screen.
        waitForText((codes() - before).single()!!)

        rule.onAllNodesWithText("REVOKE")[0].performClick()
        waitForText("REVOKED · 1")
        rule.onNodeWithText("ACTIVE").assertExists()
        assertEquals(1, rule.onAllNodesWithText("REVOKE").fetchSemanticsNodes().size)
        // Exactly one of inv_amy's rows must be flagged revoked, which matches the one REVOKE
        // button left on screen.
        assertEquals(1, rows("invites") { it.str("issued_by_handle") == "inv_amy" && it["revoked"] == JsonPrimitive(true) }.size)
    }
}
