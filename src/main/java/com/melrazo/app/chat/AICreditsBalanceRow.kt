package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * AI credits balance row.
 *
 * [credits_remaining] is nullable and optional on the wire.
 */
@Serializable
private data class AICreditsBalanceRow(
    val credits_remaining: Int? = null,
)
