/*
 * Holds a chat message card in which every field is nullable and defaults to null, so a card may
 * carry any subset of its parts.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes a card, any field missing from the input gets its default of
 * null.
 */
@Serializable
data class MessageCard(
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val badges: List<MessageCardBadge>? = null,
    val body: String? = null,
    val rows: List<MessageCardRow>? = null,
    val decision: MessageCardDecision? = null,
    val recommend: MessageCardRecommendation? = null,
    val actions: List<MessageCardAction>? = null,
)
