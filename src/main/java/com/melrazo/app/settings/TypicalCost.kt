package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/** Typical credits charged per request for a provider's model. */
@Serializable
data class TypicalCost(
    val provider_handle: String,
    val model_id: String,
    val label: String,
    val typical_credits: Int,
    val is_default: Boolean = false,
)
