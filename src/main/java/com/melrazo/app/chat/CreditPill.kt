/*
 * Shows the caller's remaining credit balance as a small tappable pill whose color reflects the
 * balance tier. CreditPill keeps the balance in composable state, and a LaunchedEffect loop fills
 * it from a POST to the credits RPC. tierColor and formatCompact turn that one value into the tint
 * and the label. A null balance renders as a dash in the palette's gold.
 */
package com.melrazo.app.chat

import com.melrazo.app.VaultConfig
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrazo.app.R
import com.melrazo.app.net.SupabaseAPI
import com.melrazo.app.ui.theme.LocalVaultPalette
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Tier colors given as 0–255 RGB channels; tierColor picks one of them from the balance.
 */
private val TIER_GREEN = Color(red = 77, green = 204, blue = 102)
private val TIER_YELLOW = Color(red = 242, green = 204, blue = 38)
private val TIER_ORANGE = Color(red = 245, green = 140, blue = 38)
private val TIER_RED = Color(red = 235, green = 77, blue = 77)

/**
 * Checks thresholds from highest to lowest and the first match wins, so 300 fails the 1000 check,
 * passes 250 and is yellow. Anything below 50, including zero or negative values, is red, and null
 * uses the caller's fallback.
 */
@Composable
private fun tierColor(credits: Int?, fallback: Color): Color = when {
    credits == null -> fallback
    credits >= 1000 -> TIER_GREEN
    credits >= 250 -> TIER_YELLOW
    credits >= 50 -> TIER_ORANGE
    else -> TIER_RED
}

/**
 * Compact credit-balance pill. Fetched via the credits RPC and polled
 * every 30s; the value is never cached locally, so each poll shows
 * whatever the server returns.
 *
 * Errors are swallowed silently (a transient network failure shouldn't
 * flash "—" on the UI; we'd rather hold the last successful value).
 */
@Composable
fun CreditPill(onClick: () -> Unit) {
    val palette = LocalVaultPalette.current
    // Null means no fetch has produced a balance yet.
    var remaining by remember { mutableStateOf<Int?>(null) }

    // Refresh every 30 seconds while this pill is on-screen. LaunchedEffect
    // keyed to Unit restarts only when the composable re-enters composition.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                // ensureOk checks the response before its body is decoded, and anything thrown
                // along the way ends in the catch below.
                val response = SupabaseAPI.http.request(
                    "${VaultConfig.supabaseURL}/rest/v1/rpc/vault_my_credits",
                ) {
                    contentType(ContentType.Application.Json)
                    // The RPC takes no arguments, so an empty JSON object is sent as the body.
                    setBody(JsonObject(emptyMap()))
                    SupabaseAPI.authedHeaders(this)
                    method = HttpMethod.Post
                }.also { SupabaseAPI.ensureOk(it) }
                val rows = response.body<List<CreditsBalanceRow>>()
                // An empty row list sets the balance back to null, which shows the dash. A thrown
                // error, by contrast, keeps the prior value.
                remaining = rows.firstOrNull()?.credits_remaining
            } catch (_: Throwable) {
                // Leave remaining as-is so a single blip doesn't blank the pill.
            }
            // The delay runs after success and failure alike, so a failed attempt is retried only
            // on the next 30-second tick.
            delay(30_000)
        }
    }

    // When a new balance moves into another tier, the tint fades over 200 ms instead of jumping.
    val tint = animateColorAsState(
        targetValue = tierColor(remaining, palette.gold),
        animationSpec = tween(durationMillis = 200),
        label = "creditPillTier",
    ).value

    // Background and border share the tint at 15% and 60% alpha. Both use a 50% corner radius, so
    // the pill's ends are fully rounded.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.15f))
            .border(0.5.dp, tint.copy(alpha = 0.6f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.lucide_circle_dashed),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(12.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = formatCompact(remaining),
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 251 → "251", 1250 → "1.3k", 12000 → "12k", 1_500_000 → "1.5M".
 */
private fun formatCompact(n: Int?): String {
    // Values below 1000 are shown exactly, and negatives also land here.
    if (n == null) return "—"
    if (n < 1000) return n.toString()
    if (n < 1_000_000) {
        val k = n / 1000.0
        // Under 10k one decimal is kept. From 10k up the value is truncated rather than rounded,
        // so 12,900 gives k = 12.9 and shows "12k".
        return if (k < 10.0) "%.1fk".format(k) else "${k.toInt()}k"
    }
    // Millions always keep one decimal, so 2,000,000 shows "2.0M".
    val m = n / 1_000_000.0
    return "%.1fM".format(m)
}
