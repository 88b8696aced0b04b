/*
 * Holds one call-history record as a plain serializable value.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Keys match property names; fields defaulting to null may be absent when decoding.
 */
@Serializable
data class CallHistoryEntry(
    val id: String,
    val call_id: String,
    val type: String,
    val direction: String,
    val other_handle: String,
    val started_at: String,
    val accepted_at: String? = null,
    val ended_at: String? = null,
    val duration_secs: Int? = null,
    val end_reason: String? = null,
)
