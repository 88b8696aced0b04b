/*
 * Serializable record pairing a handle with an emoji, where "at" defaults to null when absent.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val handle: String,
    val emoji: String,
    val at: String? = null,
)
