package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/**
 * Ambassador program summary: code, referred count, earned credits, payout method.
 */
@Serializable
data class AmbassadorSummary(
    val code: String? = null,
    val referred: Int? = null,
    val earned_credits: Int? = null,
    val payout_method: String? = null,
)
