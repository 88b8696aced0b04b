/*
 * Gives an unpaid member a 1,200-credit bucket and opens the Credits screen. It checks the wallet
 * total, and that the Free card is marked CURRENT and drawn above Plus. It also checks that the
 * first SELECT button and the portal button each open a billing page under the configured backend
 * URL, read back through openedPage.
 */
package com.melrazo.app.settings

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrazo.app.VaultConfig
import com.melrazo.stub.backend.StubBackend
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
class SubscriptionScreenTest : StandInScreenTest() {
    @Test
    fun loadsWalletAndPlansForAnUnpaidMemberAndCheckoutAndPortalOpenTheirPages() {
        // A remaining of 1200 is expected to show with a grouping separator, as 1,200.
        StubBackend.tables.insert("credit_buckets", buildJsonObject { put("member_handle", "bill_amy"); put("source", "signup"); put("remaining", 1200) })
        openSettings("bill_amy", "Credits")
        waitForText("1,200")
        // Unpaid: the Free plan, the first card, is the current one, above Plus.
        assertTrue(rule.onNodeWithText("CURRENT").getBoundsInRoot().top < rule.onNodeWithText("Plus").getBoundsInRoot().top)

        // Takes the first SELECT button on the screen; the page it opens must be a checkout page.
        rule.onAllNodesWithText("SELECT")[0].performClick()
        val page = openedPage()
        assertTrue(page, page.startsWith(VaultConfig.supabaseURL + "/billing/checkout/"))

        // The button is scrolled into view before the click, since it may lie below the visible
        // area.
        rule.onNodeWithText("OPEN STRIPE PORTAL").performScrollTo().performClick()
        // The portal page's path ends in the member's handle.
        assertEquals(VaultConfig.supabaseURL + "/billing/portal/bill_amy", openedPage())
    }
}
