package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * AI credits balance row.
 *
 * [credits_remaining] is nullable and optional on the wire.
 */
@Serializable
internal data class CreditsBalanceRow(
    val credits_remaining: Int? = null,
)
