/*
 * Pairs optional label and why strings; each defaults to null when it is missing during kotlinx
 * deserialization.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessageCardRecommendation(
    val label: String? = null,
    val why: String? = null
)
