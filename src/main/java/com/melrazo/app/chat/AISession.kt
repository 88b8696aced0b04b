/*
 * Describes one chat session record that kotlinx.serialization can encode and decode.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing from decoded input; the rest are required.
 */
@Serializable
data class AISession(
    val id: String,
    val owner_handle: String,
    val provider_handle: String,
    val conversation_id: String,
    val title: String? = null,
    val archived: Boolean? = null,
    val created_at: String,
    val last_message_at: String? = null,
)
