/*
 * Serializable record of a sent message; deduped defaults to false.
 */
package com.melrazo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SentMessage(val id: String, val conversation_id: String, val created_at: String, val deduped: Boolean = false)
