package com.melrazo.app.settings

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrazo.app.VaultConfig
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.stub.backend.StubBackend
import com.melrazo.stub.backend.str
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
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
    fun loadsWalletAndPlansCheckoutAndPortalOpenTheStandInPagesAndTheMemberStaysUnpaid() {
        StubBackend.tables.insert("credit_buckets", buildJsonObject { put("member_handle", "bill_amy"); put("source", "signup"); put("remaining", 1200) })
        openSettings("bill_amy", "Credits")
        waitForText("1,200")
        rule.onNodeWithText("Plus").assertExists()
        rule.onNodeWithText("CURRENT").assertExists()

        rule.onAllNodesWithText("SELECT")[0].performClick()
        val page = openedPage()
        assertTrue(page, page.startsWith(VaultConfig.supabaseURL + "/billing/checkout/"))
        runBlocking {
            assertTrue(SupabaseAPI.http.get(page).bodyAsText().contains("No payment is taken"))
            val config = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/billing-config") {
                contentType(ContentType.Application.Json); setBody(buildJsonObject { put("platform", "android") }); SupabaseAPI.authedHeaders(this)
            }.body<BillingConfigResponse>()
            assertEquals("free", config.current_product_id ?: config.tier)
        }
        assertEquals("open", rows("checkout_sessions") { it.str("member_handle") == "bill_amy" }.single().str("status"))

        rule.onNodeWithText("OPEN STRIPE PORTAL").performScrollTo().performClick()
        assertEquals(VaultConfig.supabaseURL + "/billing/portal/bill_amy", openedPage())
    }
}
