package com.melrazo.app.settings

import kotlinx.serialization.Serializable

/** One billing credit bucket. */
@Serializable
data class BillingBucket(
    val id: Long,
    val source: String,
    val remaining: Int,
    val expires_at: String? = null,
)
