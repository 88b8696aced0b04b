/*
 * Holds a badge's optional text and tone; fields missing when deserialized default to null.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageCardBadge(
    val text: String? = null,
    val tone: String? = null,
)
