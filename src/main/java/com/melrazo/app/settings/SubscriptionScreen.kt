/*
 * Shows a billing screen: it fetches a billing configuration from a Supabase function, then draws
 * a purchase-gate notice, a credit wallet, top-up packs, metered usage, optional ambassador stats
 * and a subscription-management button. The BUY and portal buttons call startCheckout and
 * openPortal. Each posts to a Stripe session function in a coroutine and passes the returned URL
 * to openHosted, which opens it in another activity. Two pieces of state are shared by the screen,
 * these helpers and BillingContent. busyAction holds the id of the request in flight and disables
 * the BUY and portal buttons while it is non-null. error holds the single message shown in the red
 * card.
 */
package com.melrazo.app.settings

import com.melrazo.app.VaultConfig
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.chat.ChatStore
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.ui.theme.LocalVaultPalette
import com.melrazo.app.ui.theme.vaultCard
import com.melrazo.app.ui.theme.vaultSelectionSurface
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Monospace family used for labels, amounts and button text, so the numbers line up.
 */
internal val billingMono = FontFamily.Monospace

/**
 * Draws a spinner until the first fetch finishes, then draws the cards from config. It refetches
 * whenever chat.myHandle changes.
 */
@Composable
fun SubscriptionScreen(chat: ChatStore) {
    val palette = LocalVaultPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var config by remember { mutableStateOf<BillingConfigResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    // These three are kept as MutableState objects so BillingContent can read and write them.
    // busyAction and error below are delegates of the same objects, so a write through either path
    // reaches every reader.
    val cadenceState = remember { mutableStateOf("monthly") }
    val busyState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var busyAction by busyState
    var error by errorState

    // Keyed on the handle, so a change of handle cancels the running fetch and starts another. The
    // spinner is used only when no config exists yet. On a refetch the old data stays on screen.
    LaunchedEffect(chat.myHandle) {
        loading = config == null
        try {
            val body = buildJsonObject {
                put("platform", "android")
            }
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/billing-config") {
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
            }
            // An exception from the request, from ensureOk or from decoding lands in the catch
            // below. A previously loaded config is kept there; only the error text changes.
            SupabaseAPI.ensureOk(response)
            // If the body decodes to null, config stays null and error is cleared, so the column
            // below draws nothing.
            config = response.body<BillingConfigResponse?>()
            error = null
        } catch (_: Throwable) {
            error = "Billing is unavailable right now. Reopen this screen to retry."
        } finally {
            loading = false
        }
    }
    // Returning early skips the whole column, so the error card cannot appear while the spinner is
    // up.
    if (loading && config == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = palette.gold, strokeWidth = 2.dp)
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Drawn before the config check, so a failed first load shows this card alone.
        error?.let {
            BillingCard(palette, borderColor = palette.red) {
                Text(it, color = palette.red, fontSize = 12.sp)
            }
        }
        config?.let { billing ->
            val purchaseEnabled = billing.purchases_enabled &&
                (billing.purchase_channel["android"] ?: "disabled") != "disabled"
            if (!purchaseEnabled) {
                BillingCard(palette, borderColor = palette.gold.copy(alpha = 0.5f)) {
                    BillingLabel("PURCHASE GATE", palette)
                    Text(
                        "Plan prices are draft. Purchases remain disabled until launch approval; wallet and usage data are still live.",
                        color = palette.dimText,
                        fontSize = 12.sp
                    )
                }
            }

            BillingCard(palette) {
                BillingLabel("CREDIT WALLET", palette)
                Text(billing.balance_display, color = palette.gold, fontSize = 34.sp, fontWeight = FontWeight.Black, fontFamily = billingMono)
                Text("credits available", color = palette.dimText, fontSize = 12.sp)
                // The threshold is strict: a balance of 499 shows the warning and 500 does not.
                if (billing.balance < 500) {
                    Text("Low balance — top up before a larger AI request.", color = palette.gold, fontSize = 11.sp)
                }
                // Shows at most eight buckets, each after a divider.
                billing.buckets.take(8).forEach { bucket ->
                    BillingDivider(palette)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Only the first character of source is upper-cased; the rest stays as
                        // sent.
                        Text(bucket.source.replaceFirstChar { it.uppercase() }, color = palette.primaryText, fontSize = 11.sp)
                        // Keeps only the first ten characters of expires_at. A null expiry prints
                        // "no expiry".
                        Text("${bucket.remaining} cr · ${bucket.expires_at?.let { "expires ${it.take(10)}" } ?: "no expiry"}", color = palette.dimText, fontSize = 10.sp, fontFamily = billingMono)
                    }
                }
            }

            BillingCard(palette) {
                // BillingContent gets the state holders themselves, so its writes to cadence, busy
                // or error recompose this screen.
                BillingContent(context, billing, cadenceState, purchaseEnabled, busyState, errorState, scope, palette)
            }

            BillingCard(palette) {
                BillingLabel("TOP UP", palette)
                billing.packs.forEach { pack ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${pack.label} · ${pack.price_display}", color = palette.primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text("${pack.credits_display} credits", color = palette.dimText, fontSize = 10.sp, fontFamily = billingMono)
                        }
                        // Needs the screen-level gate, the pack's own flag and no request in
                        // flight. Because busyAction is shared, one BUY press also disables every
                        // other pack and the portal button.
                        BillingAction("BUY", enabled = purchaseEnabled && pack.purchase_enabled && busyAction == null, palette = palette) {
                            // No cadence is passed, so the checkout uses startCheckout's default
                            // of "monthly".
                            startCheckout(scope, { busyAction = it }, context, { error = it }, pack.id)
                        }
                    }
                }
                // The auto-recharge row is fixed text; nothing here can switch it on.
                BillingDivider(palette)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text("Auto-recharge", color = palette.primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("Off by default. Activation remains disabled until off-session charging passes launch review.", color = palette.dimText, fontSize = 10.sp)
                    }
                    Text("OFF", color = palette.dimText, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = billingMono)
                }
            }

            BillingCard(palette) {
                BillingLabel("METERED USAGE", palette)
                Text("Exact server-settled charge after each successful AI response.", color = palette.dimText, fontSize = 11.sp)
                // The empty-state line and the loop below never draw together, because the loop
                // has no items when the list is empty.
                if (billing.recent_usage.isEmpty()) {
                    Text("No metered usage yet.", color = palette.dimText, fontSize = 11.sp)
                }
                // Shows at most twelve entries.
                billing.recent_usage.take(12).forEach { usage ->
                    BillingDivider(palette)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The title falls back from model_id to provider_handle to the literal
                            // "AI usage".
                            Text(usage.model_id ?: usage.provider_handle ?: "AI usage", color = palette.primaryText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            Text(usage.created_at.take(10), color = palette.dimText, fontSize = 9.sp)
                        }
                        // delta is printed exactly as received, with no sign added.
                        Text("${usage.delta} cr", color = palette.red, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = billingMono)
                    }
                }
                // Keeps only default estimates, up to eight. The small label appears only when at
                // least one is left.
                val estimates = billing.typical_cost.filter { it.is_default }.take(8)
                if (estimates.isNotEmpty()) {
                    BillingLabel("TYPICAL ESTIMATES", palette, small = true)
                    estimates.forEach { estimate ->
                        Text("${estimate.label} ≈${estimate.typical_credits} cr", color = palette.dimText, fontSize = 10.sp, fontFamily = billingMono)
                    }
                }
            }

            // The whole card is skipped when ambassador is null. Null fields inside it show "—",
            // 0, 0 cr and "credits".
            billing.ambassador?.let { ambassador ->
                BillingCard(palette) {
                    BillingLabel("AMBASSADOR", palette)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        AmbassadorMetric("CODE", ambassador.code ?: "—", palette, Modifier.weight(1f))
                        AmbassadorMetric("REFERRED", (ambassador.referred ?: 0).toString(), palette, Modifier.weight(1f))
                        AmbassadorMetric("EARNED", "${ambassador.earned_credits ?: 0} cr", palette, Modifier.weight(1f))
                    }
                    Text("Payout method: ${ambassador.payout_method ?: "credits"}", color = palette.dimText, fontSize = 10.sp)
                }
            }
            BillingCard(palette) {
                BillingLabel("MANAGE SUBSCRIPTION", palette)
                Text("Changes, cancellation, receipts, and card details stay on Stripe’s hosted portal.", color = palette.dimText, fontSize = 11.sp)
                // This button depends on manage_subscription_enabled and the busy flag, not on
                // purchaseEnabled, so the portal can open while purchases are gated.
                BillingAction("OPEN STRIPE PORTAL", enabled = billing.manage_subscription_enabled && busyAction == null, palette = palette) {
                    openPortal(scope, { busyAction = it }, context) { error = it }
                }
            }
        }
    }
}

/**
 * Opens url with ACTION_VIEW. NEW_TASK is needed when the context is not an Activity. Any failure,
 * such as no app able to handle the URI, becomes the error message instead of a crash.
 */
private fun openHosted(context: Context, onError: (String) -> Unit, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        onError("Could not open the secure Stripe page.")
    }
}

/**
 * Asks the checkout function for a hosted page for productId and cadence, then opens it. The busy
 * flag is set before the request and cleared in finally, so the buttons come back after success,
 * failure or cancellation.
 */
internal fun startCheckout(
    scope: kotlinx.coroutines.CoroutineScope,
    onBusy: (String?) -> Unit,
    context: Context,
    onError: (String?) -> Unit,
    productId: String,
    cadence: String = "monthly"
) {
    scope.launch {
        // The product id doubles as the busy marker, so the value is non-null for the whole
        // request.
        onBusy(productId)
        try {
            val body = buildJsonObject {
                put("product_id", productId)
                put("interval", cadence)
                put("platform", "android")
            }
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/stripe-checkout-session") {
                contentType(ContentType.Application.Json)
                setBody(body)
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            val result = response.body<HostedPageResponse>()
            // A returned URL is opened. Without one, the error code "purchases_not_enabled" gets
            // its own message and anything else gets the generic one.
            result.url?.let { openHosted(context, onError, it) }
                ?: onError(
                    if (result.error == "purchases_not_enabled") "Purchases are not enabled yet."
                    else "Could not start secure checkout."
                )
        } catch (_: Throwable) {
            // A failed request, a non-OK response from ensureOk or a decoding error all give the
            // same generic message.
            onError("Could not start secure checkout.")
        } finally {
            onBusy(null)
        }
    }
}

/**
 * Same flow as startCheckout but for the billing portal. It sends an empty JSON object and marks
 * busy with "portal".
 */
internal fun openPortal(
    scope: kotlinx.coroutines.CoroutineScope,
    onBusy: (String?) -> Unit,
    context: Context,
    onError: (String?) -> Unit
) {
    scope.launch {
        onBusy("portal")
        try {
            val response = SupabaseAPI.http.post("${VaultConfig.supabaseURL}/functions/v1/stripe-portal-session") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {})
                SupabaseAPI.authedHeaders(this)
            }
            SupabaseAPI.ensureOk(response)
            // A missing URL and a thrown exception produce the same message.
            response.body<HostedPageResponse>().url?.let { openHosted(context, onError, it) }
                ?: onError("Could not open subscription management.")
        } catch (_: Throwable) {
            onError("Could not open subscription management.")
        } finally {
            onBusy(null)
        }
    }
}

/**
 * Full-width card with the vaultCard style. Children are spaced 8dp apart.
 */
@Composable
internal fun BillingCard(
    palette: com.melrazo.app.ui.theme.VaultPalette,
    borderColor: Color = palette.border,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .vaultCard(palette.tokens, true)
            .then(if (borderColor != palette.border) Modifier.border(1.dp, borderColor, RoundedCornerShape(18.dp)) else Modifier)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}

/**
 * Gold, bold, spaced monospace heading. small drops the size from 10sp to 9sp for sub-headings.
 */
@Composable
internal fun BillingLabel(text: String, palette: com.melrazo.app.ui.theme.VaultPalette, small: Boolean = false) {
    Text(text, color = palette.gold, fontSize = if (small) 9.sp else 10.sp, fontWeight = FontWeight.Bold, fontFamily = billingMono, letterSpacing = 1.5.sp)
}

@Composable
private fun BillingDivider(palette: com.melrazo.app.ui.theme.VaultPalette) =
    HorizontalDivider(color = palette.border.copy(alpha = 0.65f))

/**
 * Pill button at least 48dp high. When disabled, clickable ignores taps and the colours switch to
 * dim and border tones.
 */
@Composable
internal fun BillingAction(text: String, enabled: Boolean, palette: com.melrazo.app.ui.theme.VaultPalette, onClick: () -> Unit) {
    Box(
        Modifier
            .defaultMinSize(minHeight = 48.dp)
            .background(if (enabled) palette.gold.copy(alpha = 0.12f) else palette.tokens.glass2, RoundedCornerShape(14.dp))
            .border(1.dp, if (enabled) palette.gold else palette.border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) palette.gold else palette.dimText, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = billingMono)
    }
}

/**
 * Counts as selected only when label equals cadence exactly, case included. The label is shown
 * upper-cased.
 */
@Composable
internal fun CadenceChip(label: String, cadence: String, palette: com.melrazo.app.ui.theme.VaultPalette, onClick: () -> Unit) {
    val selected = label == cadence
    Text(
        label.uppercase(),
        modifier = Modifier
            .background(if (selected) Color.Transparent else palette.tokens.glass2, RoundedCornerShape(20.dp))
            .vaultSelectionSurface(palette.tokens, selected, 20f)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        color = if (selected) palette.tokens.selectionText else palette.dimText,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = billingMono
    )
}

/**
 * One small titled tile of the ambassador row. The value is capped at one line so long codes do
 * not make the tile taller.
 */
@Composable
private fun AmbassadorMetric(label: String, value: String, palette: com.melrazo.app.ui.theme.VaultPalette, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(palette.tokens.glass2, RoundedCornerShape(7.dp))
            .padding(7.dp)
    ) {
        Text(label, color = palette.dimText, fontSize = 8.sp, fontFamily = billingMono)
        Text(value, color = palette.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = billingMono, maxLines = 1)
    }
}

/**
 * The annual price is used only when cadence is "annual" and annual_price_display is non-null.
 * Otherwise the monthly price is used, with no suffix for the "free" plan. Example: price_display
 * "$9", cadence "annual", no annual price gives "$9/mo".
 */
internal fun planPrice(plan: BillingProduct, cadence: String): String {
    plan.annual_price_display?.takeIf { cadence == "annual" }?.let { return "$it/yr" }
    return if (plan.id == "free") plan.price_display else "${plan.price_display}/mo"
}
