/*
 * Models a billing configuration payload as one serializable data class of balance, tier, product
 * lists, usage and subscription flags.
 */
package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/**
 * Properties decode from same-named snake_case keys; the four without defaults are required, so
 * decoding fails when one is missing, while other absent keys become null, false or empty.
 */
@Serializable
data class BillingConfigResponse(
    val balance: Int,
    val balance_display: String,
    val tier: String,
    val current_product_id: String? = null,
    val purchases_enabled: Boolean,
    val purchase_channel: Map<String, String> = emptyMap(),
    val tiers: List<BillingProduct> = emptyList(),
    val packs: List<BillingProduct> = emptyList(),
    val founders: List<BillingProduct> = emptyList(),
    val founder: BillingProduct? = null,
    val buckets: List<BillingBucket> = emptyList(),
    val recent_usage: List<BillingUsage> = emptyList(),
    val typical_cost: List<TypicalCost> = emptyList(),
    val ambassador: AmbassadorSummary? = null,
    val manage_subscription_enabled: Boolean = false
)
