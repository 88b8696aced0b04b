package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts payloads that omit any key.
 */
@Serializable
data class MessageCardAction(
    val label: String? = null,
    val send: String? = null,
    val style: String? = null,
    val confirm: String? = null,
    val locks: Boolean? = null,
) {
    // Actions lock the card unless `locks` is explicitly set.
    val locksCard: Boolean
        get() = locks ?: true
}
