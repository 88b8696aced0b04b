/*
 * Holds one chat group's summary as kotlinx-serializable data.
 */
package com.melrazo.app.chat

import kotlinx.serialization.Serializable

/**
 * Only description and avatar_path default to null, so decoding fails if any other field is
 * missing.
 */
@Serializable
data class GroupSummary(
    val id: String,
    val name: String,
    val description: String? = null,
    val avatar_path: String? = null,
    val created_by: String,
    val created_at: String,
    val updated_at: String,
    val member_count: Int,
    val my_role: String,
)
