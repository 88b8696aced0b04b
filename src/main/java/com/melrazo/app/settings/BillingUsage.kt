package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/** One row of the billing usage list (snake_case wire shape). */
@Serializable
data class BillingUsage(
    val id: Long,
    val delta: Int,
    val provider_handle: String? = null,
    val model_id: String? = null,
    val created_at: String,
)
