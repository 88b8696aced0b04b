/*
 * Renders the billing plan list: an interval toggle, then one card per tier and founder entry
 * showing price, credits, description and a select button. The caller owns the interval, busy and
 * error states, and this code shares them by writing to them. The chips write the interval, and
 * the buttons start checkout, which reports progress into busyAction and failures into
 * errorMessage. Each card re-reads the interval, so prices and button enablement follow the
 * toggle.
 */
package com.melrazo.app.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.ui.theme.VaultPalette
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BillingContent(
    context: Context,
    plan: BillingConfigResponse,
    billingInterval: MutableState<String>,
    purchasesAvailable: Boolean,
    busyAction: MutableState<String?>,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    palette: VaultPalette,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BillingLabel("PLANS", palette)
        Spacer(modifier = Modifier.weight(1f))
        // Each chip compares its own value with the current one; tapping writes the shared state,
        // which recomposes every card below.
        CadenceChip("monthly", billingInterval.value, palette) { billingInterval.value = "monthly" }
        Spacer(modifier = Modifier.width(5.dp))
        CadenceChip("annual", billingInterval.value, palette) { billingInterval.value = "annual" }
    }
    Text(
        "Founder memberships are available alongside the other VAULT plans",
        color = palette.dimText,
        fontSize = 11.sp,
    )
    (plan.tiers + plan.founders).forEach { tier ->
        val hasAnnualPrice = tier.annual_price_display != null
        // Monthly is always allowed, but annual needs an annual price. With "annual" chosen and
        // annual_price_display null, the button is disabled.
        val intervalAllowed = billingInterval.value == "monthly" || hasAnnualPrice
        // The current product id takes precedence over the plain tier name
        val executeCurrentTier = plan.current_product_id ?: plan.tier
        // For example, a current_product_id of "pro_annual" marks only the tier with that id as
        // current, even if plan.tier names another.
        val isCurrentTier = executeCurrentTier == tier.id
        // Every condition must hold. The button is disabled if purchasesAvailable is false, the
        // tier is "free", the tier is current, or any action is running.
        val buttonEnabled = purchasesAvailable &&
            tier.purchase_enabled &&
            tier.id != "free" &&
            intervalAllowed &&
            !isCurrentTier &&
            busyAction.value == null
        Column(
            Modifier
                .fillMaxWidth()
                .background(palette.tokens.glass2, RoundedCornerShape(9.dp))
                .border(1.dp, if (tier.badge != null) palette.gold else palette.border, RoundedCornerShape(9.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(tier.label, color = palette.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                val badge = tier.badge
                if (badge != null) {
                    Text(
                        "  $badge",
                        color = palette.gold,
                        fontSize = 8.sp,
                        fontFamily = billingMono,
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    planPrice(tier, billingInterval.value),
                    color = palette.gold,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = billingMono,
                )
            }
            Text(
                "${tier.credits_display} credits monthly",
                color = palette.dimText,
                fontSize = 10.sp,
                fontFamily = billingMono,
            )
            Text(tier.description, color = palette.dimText, fontSize = 11.sp)
            // The current tier reads CURRENT but stays disabled; checkout gets the tier id and the
            // interval chosen at tap time.
            BillingAction(if (isCurrentTier) "CURRENT" else "SELECT", buttonEnabled, palette) {
                startCheckout(scope, { busyAction.value = it }, context, { errorMessage.value = it }, tier.id, billingInterval.value)
            }
        }
    }
}
